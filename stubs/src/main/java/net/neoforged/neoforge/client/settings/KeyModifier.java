// Stand-in for the host's net.neoforged.neoforge.client.settings.KeyModifier (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.settings;

import net.minecraft.network.chat.Component;

/** The modifier key a mapping needs held (NeoForge). */
public enum KeyModifier {
    CONTROL("key.modifier.control"),
    SHIFT("key.modifier.shift"),
    ALT("key.modifier.alt"),
    NONE(null);

    private final String translationKey;

    KeyModifier(String translationKey) {
        this.translationKey = translationKey;
    }

    public Component getCombinedName(Component keyName) {
        return translationKey == null ? keyName : Component.translatable(translationKey, keyName);
    }
}
