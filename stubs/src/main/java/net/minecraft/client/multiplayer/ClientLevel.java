// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
