package dev.selvevel.mixin;

import dev.selvevel.MapSession;

import net.minecraft.class_1944;
import net.minecraft.class_4076;
import net.minecraft.class_631;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Updates MapSession when chunk lighting changes.
 */
@Mixin(class_631.class)
public abstract class ClientChunkCacheMixin {
    /**
     * TAIL, so MapSession sees the section after vanilla has applied the light change.
     */
    @Inject(method = "method_12247", at = @At("TAIL"))
    private void selvevel$onLightUpdate(class_1944 layer, class_4076 pos, CallbackInfo ci) {
        // The last argument is true only for the class_1944.field_9282 layer. Every other layer
        // passes false.
        MapSession.lightSectionChanged((class_631) (Object) this, pos, layer == class_1944.field_9282);
    }
}
