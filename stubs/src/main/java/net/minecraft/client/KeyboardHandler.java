// Stand-in for the host class net.minecraft.client.KeyboardHandler.
package net.minecraft.client;

/** Keeps the clipboard text in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text; }
}
