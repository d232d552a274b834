// Stand-in for the host class net.fabricmc.api.ModInitializer.
package net.fabricmc.api;

/** A "main" entrypoint: run on both sides once the mods are found. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
