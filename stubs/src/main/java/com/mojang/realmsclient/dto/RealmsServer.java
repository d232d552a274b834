// Stand-in for the host class com.mojang.realmsclient.dto.RealmsServer.
package com.mojang.realmsclient.dto;

import net.minecraft.client.multiplayer.ServerData;

/** A realm: its id and name, and the server list entry that joins it. */
public class RealmsServer {
    public long id;
    public String name = "";

    public ServerData toServerData(String address) {
        return new ServerData(name, address, ServerData.Type.REALM);
    }
}
