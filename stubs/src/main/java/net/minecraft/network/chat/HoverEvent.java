// Stand-in for the host class net.minecraft.network.chat.HoverEvent.
package net.minecraft.network.chat;

/** What hovering over a piece of text shows: an action and its value. */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent other && action == other.action && value.equals(other.value);
    }

    @Override
    public int hashCode() { return 31 * action.hashCode() + value.hashCode(); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    public static final class Action<T> {
        /**
         * Only SHOW_TEXT exists here; the game also defines SHOW_ITEM and SHOW_ENTITY.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        private final String name;
        private Action(String name) { this.name = name; }
        public String getName() { return name; }
    }

    public static final class ShowText extends HoverEvent {
        public ShowText(Component value) { super(Action.SHOW_TEXT, value); }
        public Component value() { return getValue(Action.SHOW_TEXT); }
    }
}
