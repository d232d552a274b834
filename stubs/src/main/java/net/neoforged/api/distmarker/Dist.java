// Stand-in for the host class net.neoforged.api.distmarker.Dist.
package net.neoforged.api.distmarker;

/** Which kind of game is running: a client (with its integrated server) or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
