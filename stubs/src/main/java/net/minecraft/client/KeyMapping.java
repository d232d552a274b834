// Stand-in for the host class net.minecraft.client.KeyMapping.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/**
 * A named action bound to a key. Every press counts once for consumeClick; isDown holds while the key is
 * held. All mappings made are kept by name, so the host can press one by its name.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final Category category;
    private int key;
    private boolean mouse;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    public static @Nullable KeyMapping byName(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL.values());
        }
    }

    /** A key pressed in the game: each mapping bound to it counts a press. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : boundTo(key)) mapping.clickCount++;
    }

    /** A key held down or let go in the game: each mapping bound to it is down while it is. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : boundTo(key)) mapping.down = down;
    }

    private static List<KeyMapping> boundTo(InputConstants.Key key) {
        boolean mouse = key.getType() == InputConstants.Type.MOUSE;
        return all().stream().filter(m -> !m.isUnbound() && m.mouse == mouse && m.key == key.getValue()).toList();
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public int getKey() { return key; }

    /** Binds a keyboard key, or with mouse set a mouse button. */
    public void setKey(int key, boolean mouse) {
        this.key = key;
        this.mouse = mouse;
    }

    public boolean isUnbound() { return key == InputConstants.UNKNOWN.getValue(); }

    /** One press: the key goes down and the press is counted. */
    public void press() {
        down = true;
        clickCount++;
    }

    public void release() { down = false; }
    public boolean isDown() { return down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return !mouse && !isUnbound() && event.key() == key;
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return mouse && event.button() == key;
    }

    /** The bound key's name, as the options screen shows it. */
    public Component getTranslatedKeyMessage() {
        if (isUnbound()) return InputConstants.UNKNOWN.getDisplayName();
        return (mouse ? InputConstants.Type.MOUSE : InputConstants.Type.KEYBOARD).getOrCreate(key).getDisplayName();
    }

    public record Category(Identifier id) {
        public static final Category MULTIPLAYER = register(Identifier.withDefaultNamespace("multiplayer"));

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
