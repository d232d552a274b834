// Stand-in for the host class com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.network.chat.Component;

/** Key and button codes. Keys are numbered by their physical place on the keyboard (USB usage ids). */
public final class InputConstants {
    /**
     * Key codes are USB usage ids here. Minecraft uses GLFW key codes, where KEY_A is 65 and
     * KEY_RETURN is 257.
     */
    public static final int KEY_A = 4;
    public static final int KEY_C = 6;
    public static final int KEY_V = 25;
    public static final int KEY_X = 27;
    public static final int KEY_RETURN = 40;
    public static final int KEY_ESCAPE = 41;
    public static final int KEY_BACKSPACE = 42;
    public static final int KEY_TAB = 43;
    public static final int KEY_SPACE = 44;
    public static final int KEY_HOME = 74;
    public static final int KEY_PAGEUP = 75;
    public static final int KEY_DELETE = 76;
    public static final int KEY_END = 77;
    public static final int KEY_PAGEDOWN = 78;
    public static final int KEY_RIGHT = 79;
    public static final int KEY_LEFT = 80;
    public static final int KEY_DOWN = 81;
    public static final int KEY_UP = 82;
    public static final int KEY_NUMPADENTER = 88;
    public static final int KEY_LCONTROL = 224;
    public static final int KEY_LSHIFT = 225;
    public static final int KEY_LALT = 226;
    public static final int KEY_RCONTROL = 228;
    public static final int KEY_RSHIFT = 229;
    public static final int KEY_RALT = 230;

    /**
     * Mouse buttons count from 1 here. In Minecraft and GLFW the left button is 0.
     */
    public static final int MOUSE_BUTTON_LEFT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final int MOUSE_BUTTON_RIGHT = 3;

    /**
     * Each modifier is a two-bit mask here. GLFW, whose values Minecraft passes through, gives
     * each modifier a single bit: shift 1, control 2, alt 4, super 8.
     */
    public static final int MOD_SHIFT = 0x0003;
    public static final int MOD_CONTROL = 0x00C0;
    public static final int MOD_ALT = 0x0300;
    public static final int MOD_SUPER = 0x0C00;

    private static final Map<String, Key> BY_NAME = new HashMap<>();
    private static final String[] NAMED = new String[232];

    static {
        for (int i = 0; i < 26; i++) NAMED[4 + i] = String.valueOf((char) ('a' + i));
        for (int i = 0; i < 9; i++) NAMED[30 + i] = String.valueOf(i + 1);
        NAMED[39] = "0";
        String[] more = {"40", "enter", "41", "escape", "42", "backspace", "43", "tab", "44", "space",
                "45", "minus", "46", "equal", "47", "left.bracket", "48", "right.bracket", "49", "backslash",
                "51", "semicolon", "52", "apostrophe", "53", "grave.accent", "54", "comma", "55", "period",
                "56", "slash", "57", "caps.lock", "73", "insert", "74", "home", "75", "page.up", "76", "delete",
                "77", "end", "78", "page.down", "79", "right", "80", "left", "81", "down", "82", "up",
                "88", "keypad.enter", "224", "left.control", "225", "left.shift", "226", "left.alt",
                "228", "right.control", "229", "right.shift", "230", "right.alt"};
        for (int i = 0; i < more.length; i += 2) NAMED[Integer.parseInt(more[i])] = more[i + 1];
        for (int i = 0; i < 12; i++) NAMED[58 + i] = "f" + (i + 1);
        for (int code = 0; code < NAMED.length; code++) {
            if (NAMED[code] != null) Type.KEYBOARD.getOrCreate(code);
        }
        for (int button = 1; button <= 8; button++) Type.MOUSE.getOrCreate(button);
    }

    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    private InputConstants() {
    }

    /** Whether the key is held down in the window now. */
    public static boolean isKeyDown(Window window, int key) {
        // This reads the set that Window.setKeyDown fills. Minecraft asks GLFW for the key's state
        // in the native window.
        return window.isKeyDown(key);
    }

    /** The key of a name such as "key.keyboard.b" or "key.mouse.left", or UNKNOWN. */
    public static Key getKey(String name) {
        return BY_NAME.getOrDefault(name.toLowerCase(Locale.ROOT), UNKNOWN);
    }

    public enum Type {
        KEYBOARD, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> {
                Key key = new Key(keyName(this, v), this, v);
                BY_NAME.put(key.getName(), key);
                return key;
            });
        }

        private static String keyName(Type type, int value) {
            if (value < 0) return "key.keyboard.unknown";
            if (type == MOUSE) {
                return "key.mouse." + switch (value) {
                    case MOUSE_BUTTON_LEFT -> "left";
                    case MOUSE_BUTTON_MIDDLE -> "middle";
                    case MOUSE_BUTTON_RIGHT -> "right";
                    default -> Integer.toString(value);
                };
            }
            String named = value < NAMED.length ? NAMED[value] : null;
            return "key.keyboard." + (named != null ? named : Integer.toString(value));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The name as shown to the player: a translation when there is one, else the key's own label. */
        public Component getDisplayName() {
            String last = name.substring(name.lastIndexOf('.') + 1);
            String shown = last.length() == 1 ? last.toUpperCase(Locale.ROOT)
                    : name.substring(name.indexOf('.', 4) + 1).replace('.', ' ');
            return Component.translatableWithFallback(name, shown);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
