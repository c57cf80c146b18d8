// Stand-in for the host's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Posted on the mod bus to place HUD layers in the drawing order (first drawn first). The list
 * given by the host holds the vanilla layers; mods insert theirs relative to them.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** One named layer in the order. */
    public record Layer(Identifier name, GuiLayer layer) {
    }

    private final List<Layer> layers;

    /** @param layers the current order, changed in place */
    public RegisterGuiLayersEvent(List<Layer> layers) {
        this.layers = layers;
    }

    public RegisterGuiLayersEvent() {
        this(new ArrayList<>());
    }

    public void registerBelowAll(Identifier id, GuiLayer layer) {
        insert(0, id, layer);
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        insert(layers.size(), id, layer);
    }

    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        insert(indexOf(other), id, layer);
    }

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        insert(indexOf(other) + 1, id, layer);
    }

    /** The layers in drawing order. */
    public List<Layer> getLayers() {
        return Collections.unmodifiableList(layers);
    }

    private int indexOf(Identifier name) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No GUI layer named " + name);
    }

    private void insert(int index, Identifier id, GuiLayer layer) {
        for (Layer existing : layers) {
            if (existing.name().equals(id)) {
                throw new IllegalArgumentException("GUI layer " + id + " is already registered");
            }
        }
        layers.add(index, new Layer(id, layer));
    }
}
