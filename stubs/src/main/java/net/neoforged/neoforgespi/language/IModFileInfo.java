// Stand-in for the host class net.neoforged.neoforgespi.language.IModFileInfo.
package net.neoforged.neoforgespi.language;

import java.util.List;

/** One mod file's neoforge.mods.toml: the mods it declares. */
public interface IModFileInfo {
    List<IModInfo> getMods();
}
