// Stand-in for the host's net.minecraft.world.entity.monster.skeleton.AbstractSkeleton (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.monster.skeleton;

public class AbstractSkeleton {
}
