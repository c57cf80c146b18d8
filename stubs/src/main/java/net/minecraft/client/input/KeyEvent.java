// Stand-in for the host's net.minecraft.client.input.KeyEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.input;

/** A keyboard key going down or up: GLFW key code, scancode and modifiers. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public KeyEvent(int key) {
        this(key, 0, 0);
    }

    @Override
    public int input() {
        return key;
    }

    public boolean isEscape() {
        return key == 256;
    }

    /** Enter, space or keypad enter: what presses a focused button. */
    public boolean isSelection() {
        return key == 257 || key == 32 || key == 335;
    }

    public boolean isConfirmation() {
        return key == 257 || key == 335;
    }

    public boolean isLeft() {
        return key == 263;
    }

    public boolean isRight() {
        return key == 262;
    }

    public boolean isUp() {
        return key == 265;
    }

    public boolean isDown() {
        return key == 264;
    }
}
