// Stand-in for the host's net.neoforged.neoforge.client.event.RenderFrameEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
}
