/*
 * Holds the mod id, the shared logger and a debug flag read once at class load, and builds
 * identifiers in the mod's namespace.
 */
package dev.selvevel;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Selvevel {
    public static final String MOD_ID = "selvevel";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Debug flag: -Ddiorama.debug=true or SELVEVEL_DEBUG=1. */
    public static final boolean DEBUG = Boolean.getBoolean(MOD_ID + ".debug")
            || "1".equals(System.getenv("SELVEVEL_DEBUG"));

    private Selvevel() {
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
