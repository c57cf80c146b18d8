// Stand-in for the host's net.minecraft.commands.CommandSource (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes (the console, a player...). */
public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return false;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();

    default boolean alwaysAccepts() {
        return false;
    }
}
