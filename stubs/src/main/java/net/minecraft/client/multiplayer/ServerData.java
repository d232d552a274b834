// Stand-in for the host class net.minecraft.client.multiplayer.ServerData.
package net.minecraft.client.multiplayer;

/** A server list entry: its name, address and kind. */
public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public boolean isRealm() { return type == Type.REALM; }

    public enum Type { LAN, REALM, OTHER }
}
