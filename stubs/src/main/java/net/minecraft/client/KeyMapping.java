// Stand-in for the host's net.minecraft.client.KeyMapping (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * A named key binding. Pressing its key (click/set) counts clicks that the mod drains with
 * consumeClick on its tick, as in the host.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private KeyModifier keyModifier = KeyModifier.NONE;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
            MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        }
    }

    /** Presses a key once: every mapping bound to it gets one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : bound(key)) mapping.clickCount++;
    }

    /** Holds or releases a key; holding it also counts one click, as a real press does. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : bound(key)) {
            // In the host, KeyMapping.set only changes the held state and the keyboard handler
            // calls click as a separate step; this stub counts the click inside set, and only when
            // a mapping goes from up to down.
            if (down && !mapping.isDown) mapping.clickCount++;
            mapping.setDown(down);
        }
    }

    public static void releaseAll() {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL.values()) mapping.release();
        }
    }

    /** Rebuilds the key lookup after bindings changed. */
    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping mapping : ALL.values()) MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    /** Every mapping made so far, vanilla and mod, by name. */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL.values());
        }
    }

    public static KeyMapping get(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        synchronized (ALL) {
            return List.copyOf(MAP.getOrDefault(key, List.of()));
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    private void release() {
        clickCount = 0;
        isDown = false;
    }

    /** Presses this mapping's own key once (what a player pressing it does). */
    public void press() {
        click(key);
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYSYM ? event.key() == key.getValue() && event.key() != -1
                : key.getType() == InputConstants.Type.SCANCODE && event.scancode() == key.getValue();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDefault() {
        // This stub keeps no default modifier and compares against NONE, whereas NeoForge compares
        // the current modifier with the mapping's own default modifier, which need not be NONE.
        return key.equals(defaultKey) && keyModifier == KeyModifier.NONE;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    public void setKeyModifierAndCode(KeyModifier keyModifier, InputConstants.Key key) {
        this.keyModifier = keyModifier;
        this.key = key;
    }

    public Component getTranslatedKeyMessage() {
        Component keyName = key.getDisplayName();
        return keyModifier == KeyModifier.NONE ? keyName : keyModifier.getCombinedName(keyName);
    }

    @Override
    public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.id().toString().compareTo(other.category.id().toString());
    }

    @Override
    public String toString() {
        return name + "=" + key.getName();
    }

    /** The heading a mapping is listed under in the controls screen. */
    public record Category(Identifier id) {
        public static final Category MOVEMENT = vanilla("movement");
        public static final Category MISC = vanilla("misc");
        public static final Category MULTIPLAYER = vanilla("multiplayer");
        public static final Category GAMEPLAY = vanilla("gameplay");
        public static final Category INVENTORY = vanilla("inventory");
        public static final Category CREATIVE = vanilla("creative");

        private static Category vanilla(String path) {
            return new Category(Identifier.fromNamespaceAndPath("minecraft", path));
        }

        public Component label() {
            return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath());
        }
    }
}
