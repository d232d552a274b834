// Stand-in for the host class net.minecraft.commands.CommandSource.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Who runs commands and hears their answers: a player or the server's console. */
public interface CommandSource {
    void sendSystemMessage(Component message);
}
