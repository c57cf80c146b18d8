// Stand-in for the host's net.neoforged.neoforge.network.handling.IPayloadContext (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
