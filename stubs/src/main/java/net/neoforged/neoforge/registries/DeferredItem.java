// Stand-in for the host's net.neoforged.neoforge.registries.DeferredItem (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.registries;

public class DeferredItem {
}
