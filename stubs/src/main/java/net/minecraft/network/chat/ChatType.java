// Stand-in for the host class net.minecraft.network.chat.ChatType.
package net.minecraft.network.chat;

/** How a chat line is dressed. */
public final class ChatType {
    private ChatType() {}

    /** A chat kind bound to the sender's name: the line shows as {@code <name> text}. */
    public record Bound(Component name) {
        public Component decorate(Component content) {
            return Component.literal("<").append(name).append("> ").append(content);
        }
    }
}
