// Stand-in for the host's net.minecraft.client.gui.narration.NarratableEntry (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui.narration;

/** A screen element the narrator can read. The headless client has no narrator. */
public interface NarratableEntry {
}
