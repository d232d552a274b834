// Stand-in for the host class net.minecraft.client.DebugEntries.
package net.minecraft.client;

/** Whether the debug overlay is shown. */
public class DebugEntries {
    private boolean overlayVisible;

    public boolean isOverlayVisible() { return overlayVisible; }
    public void setOverlayVisible(boolean visible) { overlayVisible = visible; }
    public void toggleOverlay() { overlayVisible = !overlayVisible; }
}
