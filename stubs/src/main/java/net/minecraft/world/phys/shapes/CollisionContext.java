// Stand-in for the host's net.minecraft.world.phys.shapes.CollisionContext (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
