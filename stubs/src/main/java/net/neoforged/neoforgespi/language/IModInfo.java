// Stand-in for the host class net.neoforged.neoforgespi.language.IModInfo.
package net.neoforged.neoforgespi.language;

/** One [[mods]] entry of a neoforge.mods.toml. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getVersion();
}
