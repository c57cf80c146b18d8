// Stand-in for the host's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientItemExtensions {
}
