// Stand-in for the host's net.minecraft.network.chat.contents.PlainTextContents (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.chat.contents;

public interface PlainTextContents {
}
