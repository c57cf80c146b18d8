// Stand-in for the host's net.minecraft.world.entity.npc.villager.Villager (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.npc.villager;

public class Villager {
}
