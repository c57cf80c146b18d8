// Stand-in for the host's net.neoforged.api.distmarker.Dist (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.api.distmarker;

public enum Dist {
    ;
}
