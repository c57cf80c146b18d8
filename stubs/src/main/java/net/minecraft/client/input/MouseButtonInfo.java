// Stand-in for the host's net.minecraft.client.input.MouseButtonInfo (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.input;

/** Which mouse button (0 left, 1 right, 2 middle) and the modifiers held. */
public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return button;
    }
}
