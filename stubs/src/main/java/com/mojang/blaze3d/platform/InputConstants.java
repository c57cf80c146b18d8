// Stand-in for the host's com.mojang.blaze3d.platform.InputConstants (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** GLFW key codes and the keys built from them. No GLFW call is made. */
public final class InputConstants {
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_9 = 57;
    public static final int KEY_A = 65;
    public static final int KEY_E = 69;
    public static final int KEY_G = 71;
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
    public static final int KEY_N = 78;
    public static final int KEY_R = 82;
    public static final int KEY_T = 84;
    public static final int KEY_Z = 90;
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOD_ALT = 4;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return event.key() == -1 ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYSYM.getOrCreate(event.key());
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                // keyName may initialise InputConstants, whose UNKNOWN calls back in here: name first, then store.
                String name = prefix + "." + keyName(this, value);
                key = keys.computeIfAbsent(value, v -> new Key(this, v, name));
            }
            return key;
        }
    }

    /** The GLFW name of a key code: "j", "space", "escape", ... */
    private static String keyName(Type type, int value) {
        if (value == -1) return "unknown";
        if (type == Type.MOUSE) return switch (value) {
            case MOUSE_BUTTON_LEFT -> "left";
            case MOUSE_BUTTON_RIGHT -> "right";
            case MOUSE_BUTTON_MIDDLE -> "middle";
            default -> Integer.toString(value + 1);
        };
        if (type == Type.SCANCODE) return Integer.toString(value);
        if (value >= KEY_A && value <= KEY_Z || value >= KEY_0 && value <= KEY_9) {
            return String.valueOf((char) value).toLowerCase(Locale.ROOT);
        }
        if (value >= 290 && value <= 314) return "f" + (value - 289);
        return switch (value) {
            case KEY_SPACE -> "space";
            case KEY_ESCAPE -> "escape";
            case KEY_RETURN -> "enter";
            case KEY_TAB -> "tab";
            case KEY_BACKSPACE -> "backspace";
            case KEY_DELETE -> "delete";
            case KEY_RIGHT -> "right";
            case KEY_LEFT -> "left";
            case KEY_DOWN -> "down";
            case KEY_UP -> "up";
            case KEY_NUMPADENTER -> "keypad.enter";
            case KEY_LSHIFT -> "left.shift";
            case KEY_LCONTROL -> "left.control";
            case KEY_LALT -> "left.alt";
            default -> Integer.toString(value);
        };
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** Letters and digits show as themselves ("J"); other keys by their translation key. */
        public Component getDisplayName() {
            // The host class asks GLFW for the name the current keyboard layout gives a key code,
            // so its text can differ from this stub, which takes the text from the code alone and
            // so shows QWERTY letters on any layout.
            if (type == Type.KEYSYM && (value >= KEY_A && value <= KEY_Z || value >= KEY_0 && value <= KEY_9)) {
                return Component.literal(String.valueOf((char) value));
            }
            return Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
