// Stand-in for the host class net.minecraft.client.server.IntegratedServer.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/** The server that runs inside the client for a world of the player's own. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder) {
        super(worldFolder, false);
    }
}
