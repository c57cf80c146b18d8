// Stand-in for the host's net.minecraft.network.syncher.EntityDataAccessor (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.syncher;

public class EntityDataAccessor {
}
