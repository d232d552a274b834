// Stand-in for the host class com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game window's size in pixels and the GUI scale; the GUI is drawn at size / scale. It keeps which
 * keys are held down, as the window system reports them.
 */
public class Window {
    private final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();
    private int width;
    private int height;
    private int guiScale = 1;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGuiScale(int guiScale) {
        this.guiScale = Math.max(1, guiScale);
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }

    /** A key goes down or up; its code as in InputConstants. */
    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key);
        else keysDown.remove(key);
    }

    boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
