// Stand-in for the host's net.minecraft.client.player.AbstractClientPlayer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
