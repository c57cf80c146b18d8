// Stand-in for the host's net.minecraft.client.model.monster.slime.SlimeModel (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model.monster.slime;

public class SlimeModel {
}
