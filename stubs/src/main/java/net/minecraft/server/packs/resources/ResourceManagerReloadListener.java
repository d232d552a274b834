// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManagerReloadListener.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** A reload listener that does all its work on the main executor. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor main) {
        return CompletableFuture.runAsync(() -> onResourceManagerReload(manager), main);
    }
}
