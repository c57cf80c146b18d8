// Stand-in for the host's net.minecraft.client.gui.components.Tooltip (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown when hovering a widget. */
public final class Tooltip {
    private final Component message;
    private final Component narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    public static Tooltip create(Component message, Component narration) {
        return new Tooltip(message, narration == null ? message : narration);
    }

    public Component message() {
        return message;
    }

    public Component narration() {
        return narration;
    }
}
