// Stand-in for the host's net.minecraft.world.effect.MobEffects (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.effect;

public class MobEffects {
}
