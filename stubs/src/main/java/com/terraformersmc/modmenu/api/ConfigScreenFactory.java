// Stand-in for the host class com.terraformersmc.modmenu.api.ConfigScreenFactory.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/** Makes a mod's config screen; the screen it came from is handed in so it can go back there. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
