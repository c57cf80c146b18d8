// Stand-in for the host's net.minecraft.world.level.storage.TagValueInput (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.storage;

public class TagValueInput {
}
