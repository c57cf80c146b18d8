// Stand-in for the host's net.minecraft.client.gui.screens.ChatScreen (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input screen, holding the text typed so far. */
public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    public String getInitial() {
        return initial;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
