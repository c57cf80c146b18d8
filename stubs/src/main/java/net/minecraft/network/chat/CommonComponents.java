// Stand-in for the host's net.minecraft.network.chat.CommonComponents (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component SPACE = Component.literal(" ");

    private CommonComponents() {
    }
}
