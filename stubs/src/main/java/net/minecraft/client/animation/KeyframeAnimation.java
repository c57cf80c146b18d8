// Stand-in for the host's net.minecraft.client.animation.KeyframeAnimation (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.animation;

public class KeyframeAnimation {
}
