// Stand-in for the host's net.minecraft.server.packs.resources.Resource (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.packs.resources;

public interface Resource {
}
