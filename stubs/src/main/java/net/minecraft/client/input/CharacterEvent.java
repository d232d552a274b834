// Stand-in for the host class net.minecraft.client.input.CharacterEvent.
package net.minecraft.client.input;

/** One typed character. */
public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
