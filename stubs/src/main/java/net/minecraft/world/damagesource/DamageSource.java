// Stand-in for the host's net.minecraft.world.damagesource.DamageSource (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.damagesource;

public class DamageSource {
}
