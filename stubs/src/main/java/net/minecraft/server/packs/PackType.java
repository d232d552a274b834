// Stand-in for the host class net.minecraft.server.packs.PackType.
package net.minecraft.server.packs;

/** The two kinds of pack: the client's assets and the server's data, each in its own top folder. */
public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
