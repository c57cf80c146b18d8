// Stand-in for the host's net.minecraft.world.level.portal.TeleportTransition (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.portal;

public class TeleportTransition {
}
