// Stand-in for the host class net.minecraft.network.chat.ClickEvent.
package net.minecraft.network.chat;

import java.net.URI;

/** What clicking a piece of text does: an action and its value. The nested kinds carry their value typed. */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }
    public String getValue() { return value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent other && action == other.action && value.equals(other.value);
    }

    @Override
    public int hashCode() { return 31 * action.hashCode() + value.hashCode(); }

    /**
     * Lacks CHANGE_PAGE, which the game's enum has.
     */
    public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD }

    public static final class OpenUrl extends ClickEvent {
        private final URI uri;
        public OpenUrl(URI uri) {
            super(Action.OPEN_URL, uri.toString());
            this.uri = uri;
        }
        public URI uri() { return uri; }
    }

    public static final class OpenFile extends ClickEvent {
        public OpenFile(String path) { super(Action.OPEN_FILE, path); }
        public String path() { return getValue(); }
    }

    public static final class RunCommand extends ClickEvent {
        public RunCommand(String command) { super(Action.RUN_COMMAND, command); }
        public String command() { return getValue(); }
    }

    public static final class SuggestCommand extends ClickEvent {
        public SuggestCommand(String command) { super(Action.SUGGEST_COMMAND, command); }
        public String command() { return getValue(); }
    }
}
