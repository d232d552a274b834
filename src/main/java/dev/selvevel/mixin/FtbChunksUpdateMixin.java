package dev.selvevel.mixin;

import dev.selvevel.compat.FtbChunks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies the FTB Chunks compat when an FTB Chunks server update task has finished.
 */
@Pseudo
@Mixin(targets = "dev/ftb/mods/ftbchunks/client/map/UpdateChunkFromServerTask", remap = false)
public abstract class FtbChunksUpdateMixin {
    @Inject(method = "runMapTask", at = @At("RETURN"), require = 0, remap = false)
    private void selvevel$claimUpdated(CallbackInfo ci) {
        FtbChunks.updated(this);
    }
}
