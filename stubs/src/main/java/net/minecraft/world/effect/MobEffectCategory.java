// Stand-in for the host's net.minecraft.world.effect.MobEffectCategory (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
