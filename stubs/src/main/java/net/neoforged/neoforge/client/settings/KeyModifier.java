// Stand-in for the host's net.neoforged.neoforge.client.settings.KeyModifier (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    ;
}
