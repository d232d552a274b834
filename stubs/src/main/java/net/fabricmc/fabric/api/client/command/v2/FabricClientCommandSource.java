// Stand-in for the host class net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource.
package net.fabricmc.fabric.api.client.command.v2;

/** Who runs a client command (this process's client). */
public interface FabricClientCommandSource {
}
