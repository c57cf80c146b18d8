// Stand-in for the host's net.neoforged.neoforge.common.damagesource.DamageContainer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
}
