/*
 * Hooks the end of the client chunk cache's light update handler and passes the cache and the
 * changed section position to MapSession.
 */
package dev.selvevel.mixin;

import dev.selvevel.MapSession;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Updates MapSession when chunk lighting changes.
 */
@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {
    /**
     * Injected at TAIL, so the call comes after the vanilla handler's own work; the light layer is
     * not passed on, so every layer is reported the same way.
     */
    @Inject(method = "onLightUpdate", at = @At("TAIL"))
    private void selvevel$onLightUpdate(LightLayer layer, SectionPos pos, CallbackInfo ci) {
        // The cast through Object is how the mixin reaches its target instance as the real
        // ClientChunkCache type.
        MapSession.lightSectionChanged((ClientChunkCache) (Object) this, pos);
    }
}
