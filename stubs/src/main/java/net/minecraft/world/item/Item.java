// Stand-in for the host class net.minecraft.world.item.Item.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

/** A kind of item. */
public class Item {
    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    public static int getId(Item item) {
        return item == null ? 0 : BuiltInRegistries.ITEM.getId(item);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        // Looks the holder up on each call and throws if none is found; Minecraft's item keeps its
        // holder from construction.
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getId(this)).orElseThrow();
    }

    public String getDescriptionId() {
        return BuiltInRegistries.ITEM.getKey(this).toLanguageKey("item");
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }
    }
}
