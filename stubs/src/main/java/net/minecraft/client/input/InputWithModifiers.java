// Stand-in for the host's net.minecraft.client.input.InputWithModifiers (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.input;

/** A key or button input with the GLFW modifier bits held at the time. */
public interface InputWithModifiers {
    int input();

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & 1) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & 2) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & 4) != 0;
    }
}
