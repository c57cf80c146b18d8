// Stand-in for the host's net.minecraft.network.chat.HoverEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.chat;

/** What hovering over a piece of chat text shows. */
public interface HoverEvent {
    Action action();

    enum Action { SHOW_TEXT }

    record ShowText(Component value) implements HoverEvent {
        @Override
        public Action action() {
            return Action.SHOW_TEXT;
        }
    }
}
