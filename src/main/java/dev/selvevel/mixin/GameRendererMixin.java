/*
 * Hooks the game renderer in two places. At the start of each render call it ticks GPU tile
 * baking, then MapSession with the baker's idle result, then AddonView. During level rendering it
 * gives WorldProjection the first projection matrix set, a matrix for the inverse camera rotation,
 * and the camera position.
 */
package dev.selvevel.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.selvevel.MapSession;
import dev.selvevel.addon.AddonView;
import dev.selvevel.render.gpu.GpuTileBaker;
import dev.selvevel.waypoint.WorldProjection;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ticks frame-based work and captures the world projection.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /** Runs per-frame work at the start of each frame. */
    @Inject(method = "render(Lnet/minecraft/client/DeltaTracker;Z)V", at = @At("HEAD"))
    private void selvevel$gpuBakes(CallbackInfo ci) {
        // The idle result is read before MapSession.frame because that call takes it as its
        // argument.
        boolean gpuIdle = GpuTileBaker.frame();
        MapSession.frame(gpuIdle);
        AddonView.frame();
    }

    /**
     * Captures the world projection and camera rotation when the projection matrix is installed.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;setProjectionMatrix",
            ordinal = 0))
    private void selvevel$captureWorldProjection(CallbackInfo ci,
            @Local(ordinal = 0) Matrix4f projectionMatrix) {
        // conjugate writes into a new quaternion and leaves the camera's rotation untouched. For a
        // unit rotation the conjugate is the inverse, so the matrix turns world directions into
        // camera-relative ones.
        Camera camera = ((GameRenderer) (Object) this).getMainCamera();
        WorldProjection.capture(projectionMatrix,
                new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf())),
                camera.getPosition());
    }
}
