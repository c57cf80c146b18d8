// Stand-in for the host's net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.renderstate;

public class RegisterRenderStateModifiersEvent {
}
