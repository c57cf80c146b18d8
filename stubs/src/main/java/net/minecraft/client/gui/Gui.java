// Stand-in for the host's net.minecraft.client.gui.Gui (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.BossEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The in-game GUI: holds the open screen (if any) and the HUD layers in drawing order. The
 * vanilla layers draw nothing here but the boss overlay (each bar's name, progress and colour); mod layers are added by posting
 * {@code new RegisterGuiLayersEvent(gui.layers())}.
 */
public class Gui {
    private final Minecraft minecraft;
    private final List<RegisterGuiLayersEvent.Layer> layers = new ArrayList<>();
    private Screen screen;
    /** The boss bars the server shows this client (the host's boss event packets keep them). */
    public final List<BossEvent> bossBars = new ArrayList<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        for (Identifier name : VanillaGuiLayers.ALL) layers.add(new RegisterGuiLayersEvent.Layer(name, name.equals(VanillaGuiLayers.BOSS_OVERLAY)
                ? (graphics, delta) -> {
                    for (BossEvent bar : bossBars) graphics.text(minecraft.font, "[boss bar] " + bar.getName().getString() + " " + Math.round(bar.getProgress() * 100) + "% " + bar.getColor().name(), 0, 0, -1);
                } : (graphics, delta) -> { }));
    }

    /** The HUD layers in drawing order (changed in place by RegisterGuiLayersEvent). */
    public List<RegisterGuiLayersEvent.Layer> layers() {
        return layers;
    }

    /**
     * Draws the HUD as one frame: each layer between RenderGuiLayerEvent.Pre (cancelling skips
     * it) and Post. Returns what was drawn.
     */
    public GuiGraphicsExtractor extractHud(DeltaTracker deltaTracker) {
        GuiGraphicsExtractor graphics = newGraphics();
        for (RegisterGuiLayersEvent.Layer layer : List.copyOf(layers)) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, deltaTracker, layer.name(), layer.layer())).isCanceled()) continue;
            layer.layer().render(graphics, deltaTracker);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, deltaTracker, layer.name(), layer.layer()));
        }
        return graphics;
    }

    private GuiGraphicsExtractor newGraphics() {
        return new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the current screen (removed) and opens the new one (added, then init at the GUI size). */
    public void setScreen(Screen next) {
        Screen previous = screen;
        if (previous != null && previous != next) previous.removed();
        screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
            next.added();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    /** Draws the open screen as one frame at the given mouse position and returns what was drawn. */
    public GuiGraphicsExtractor extractScreen(int mouseX, int mouseY, float partialTick) {
        GuiGraphicsExtractor graphics = newGraphics();
        if (screen != null) screen.extractRenderStateWithTooltip(graphics, mouseX, mouseY, partialTick);
        return graphics;
    }
}
