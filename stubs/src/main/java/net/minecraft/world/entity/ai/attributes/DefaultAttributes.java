// Stand-in for the host class net.minecraft.world.entity.ai.attributes.DefaultAttributes.
package net.minecraft.world.entity.ai.attributes;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;

/** Which entity types are living (have attributes such as health). */
public final class DefaultAttributes {
    private static final Set<EntityType<?>> LIVING = ConcurrentHashMap.newKeySet();

    private DefaultAttributes() {
    }

    public static void register(EntityType<?> type) {
        LIVING.add(type);
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return LIVING.contains(type);
    }
}
