// Stand-in for the host's net.minecraft.world.level.block.entity.SignText (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** One face of a sign: four lines, a colour and glow. Immutable: setters return a copy. */
public final class SignText {
    private final Component[] messages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}, DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, DyeColor color, boolean hasGlowingText) {
        this.messages = messages.clone();
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    /**
     * The filtered flag is ignored: this stub keeps one set of lines, while the real class keeps
     * separate filtered lines and returns those when asked.
     */
    public Component getMessage(int line, boolean filtered) {
        return messages[line];
    }

    public Component[] getMessages(boolean filtered) {
        return messages.clone();
    }

    public SignText setMessage(int line, Component message) {
        Component[] next = messages.clone();
        next[line] = message;
        return new SignText(next, color, hasGlowingText);
    }

    public DyeColor getColor() {
        return color;
    }

    public SignText setColor(DyeColor color) {
        return new SignText(messages, color, hasGlowingText);
    }

    public boolean hasGlowingText() {
        return hasGlowingText;
    }

    public SignText setHasGlowingText(boolean glowing) {
        return new SignText(messages, color, glowing);
    }

    @Override
    public String toString() {
        return "SignText" + Arrays.toString(messages);
    }
}
