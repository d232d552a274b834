/*
 * Watches block writes on level chunks and reports client-side changes to MapSession with the
 * position, the previous state and the new state.
 */
package dev.selvevel.mixin;

import dev.selvevel.MapSession;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports block changes in client-level chunks to MapSession.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {
    /**
     * Shadow of the chunk's owning level, used to tell client chunks apart from others.
     */
    @Shadow @Final private Level level;

    /** Runs after vanilla writes; calls that return no previous state are skipped. */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void selvevel$onSetBlockState(BlockPos pos, BlockState state, boolean moved, CallbackInfoReturnable<BlockState> cir) {
        // The return value is the previous state; vanilla returns null when the write changed
        // nothing, for example when the same state is set again.
        BlockState old = cir.getReturnValue();
        // The instanceof check leaves out chunks of non-client levels, such as an integrated
        // server's.
        if (old != null && level instanceof ClientLevel clientLevel) {
            MapSession.blockChanged(clientLevel, pos, old, state);
        }
    }
}
