// Stand-in for the host class net.fabricmc.api.DedicatedServerModInitializer.
package net.fabricmc.api;

/** A "server" entrypoint: run on a dedicated server only, after the "main" ones. */
@FunctionalInterface
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
