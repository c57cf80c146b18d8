// Stand-in for the host's net.minecraft.util.context.ContextKey (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.util.context;

public class ContextKey {
}
