package dev.selvevel.mixin;

import dev.selvevel.MapSession;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports block changes in client-level chunks to MapSession.
 */
@Mixin(class_2818.class)
public abstract class LevelChunkMixin {
    @Shadow @Final private class_1937 field_12858; // level

    /** Runs after vanilla writes; calls that return no previous state are skipped. */
    @Inject(method = "method_12010", at = @At("RETURN"))
    private void selvevel$onSetBlockState(class_2338 pos, class_2680 state, boolean moved, CallbackInfoReturnable<class_2680> cir) {
        // The return value is the state before the write.
        class_2680 old = cir.getReturnValue();
        // Only changes in client-level chunks are reported; chunks of any other level are skipped.
        if (old != null && field_12858 instanceof class_638 clientLevel) {
            MapSession.blockChanged(clientLevel, pos, old, state);
        }
    }
}
