// Stand-in for the host's net.minecraft.world.entity.monster.Monster (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.monster;

public class Monster {
}
