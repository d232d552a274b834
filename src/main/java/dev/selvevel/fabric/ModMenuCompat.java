/*
 * Lets Mod Menu build this mod's settings screen through a factory it calls when needed.
 */
package dev.selvevel.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.selvevel.SettingsScreen;

/** Mod Menu's config button. */
public final class ModMenuCompat implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference receives the parent screen that Mod Menu passes in.
        return SettingsScreen::new;
    }
}
