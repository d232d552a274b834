// Stand-in for the host class com.mojang.brigadier.suggestion.Suggestion.
package com.mojang.brigadier.suggestion;

/** Text offered to replace the input from {@code start} to {@code end}. */
public record Suggestion(int start, int end, String text) {
    public String getText() {
        return text;
    }
}
