// Stand-in for the host's net.minecraft.client.input.MouseButtonEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.input;

/** A mouse button going down or up at a GUI position. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, new MouseButtonInfo(button, 0));
    }

    public int button() {
        return buttonInfo.button();
    }

    @Override
    public int input() {
        return buttonInfo.button();
    }

    @Override
    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
