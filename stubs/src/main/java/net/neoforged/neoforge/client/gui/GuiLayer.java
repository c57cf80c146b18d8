// Stand-in for the host's net.neoforged.neoforge.client.gui.GuiLayer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One layer of the HUD, drawn each frame in registration order. */
@FunctionalInterface
public interface GuiLayer {
    void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
