// Stand-in for the host's net.minecraft.client.Minecraft (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client;

public class Minecraft {
}
