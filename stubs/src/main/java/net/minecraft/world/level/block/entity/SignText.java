// Stand-in for the host's net.minecraft.world.level.block.entity.SignText (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block.entity;

public class SignText {
}
