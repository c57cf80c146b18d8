// Stand-in for the host's net.minecraft.client.input.MouseButtonEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.input;

public class MouseButtonEvent {
}
