package dev.selvevel.mixin;

import net.minecraft.class_2487;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@link class_3898}'s chunk tag upgrade call. */
@Mixin(class_3898.class)
public interface ChunkMapInvoker {
    /**
     * Mixin generates the body. The string must match the target method's name exactly.
     */
    @Invoker("method_43381")
    class_2487 selvevel$upgrade(class_2487 chunkTag);
}
