// Stand-in for the host class net.fabricmc.loader.api.Version.
package net.fabricmc.loader.api;

/** A mod's version as written in its metadata. */
public record Version(String getFriendlyString) {
    @Override
    public String toString() {
        return getFriendlyString;
    }
}
