// Stand-in for the host's net.minecraft.world.entity.ai.goal.FloatGoal (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal {
}
