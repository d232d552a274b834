// Stand-in for the host class com.terraformersmc.modmenu.api.ModMenuApi.
package com.terraformersmc.modmenu.api;

/** A mod's "modmenu" entrypoint: what the mod list's config button opens. */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return _ -> null;
    }
}
