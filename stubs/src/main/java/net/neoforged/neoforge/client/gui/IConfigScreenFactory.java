// Stand-in for the host class net.neoforged.neoforge.client.gui.IConfigScreenFactory.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** A mod's config screen, as an extension point of its ModContainer; the mod list is the parent. */
@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
