// Stand-in for the host class net.minecraft.server.packs.resources.PreparableReloadListener.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Reloads what it keeps from the packs: prepares on the background executor, applies on the main one. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor main);
}
