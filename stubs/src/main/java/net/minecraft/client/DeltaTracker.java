// Stand-in for the host's net.minecraft.client.DeltaTracker (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client;

public interface DeltaTracker {
}
