// Stand-in for the host's net.minecraft.client.CameraType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client;

public enum CameraType {
    ;
}
