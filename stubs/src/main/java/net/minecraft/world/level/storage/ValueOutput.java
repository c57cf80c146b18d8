// Stand-in for the host's net.minecraft.world.level.storage.ValueOutput (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.storage;

public interface ValueOutput {
}
