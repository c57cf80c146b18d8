// Stand-in for the host's net.neoforged.neoforge.registries.DeferredRegister (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.registries;

public class DeferredRegister {
}
