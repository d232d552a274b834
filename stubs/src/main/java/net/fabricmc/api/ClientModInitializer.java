// Stand-in for the host class net.fabricmc.api.ClientModInitializer.
package net.fabricmc.api;

/** A "client" entrypoint: run on the client after every "main" entrypoint. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
