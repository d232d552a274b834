// Stand-in for the host class net.minecraft.commands.CommandBuildContext.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

/** The registries that command arguments look things up in. */
public class CommandBuildContext {
    private final RegistryAccess registries;

    public CommandBuildContext(RegistryAccess registries) {
        this.registries = registries;
    }

    public static CommandBuildContext simple(RegistryAccess registries) {
        return new CommandBuildContext(registries);
    }

    public RegistryAccess registryAccess() {
        return registries;
    }
}
