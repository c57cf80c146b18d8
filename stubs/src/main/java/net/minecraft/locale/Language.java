// Stand-in for the host's net.minecraft.locale.Language (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.locale;

public class Language {
}
