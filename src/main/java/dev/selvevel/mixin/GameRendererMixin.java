package dev.selvevel.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.selvevel.MapSession;
import dev.selvevel.addon.AddonView;
import dev.selvevel.render.gpu.GpuTileBaker;
import dev.selvevel.waypoint.WaypointHud;
import dev.selvevel.waypoint.WorldProjection;

import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ticks frame-based work and draws waypoints behind the GUI.
 */
@Mixin(class_757.class)
public abstract class GameRendererMixin {
    /** Runs per-frame work at the start of each frame. */
    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At("HEAD"))
    private void selvevel$gpuBakes(CallbackInfo ci) {
        // The baker runs first, because its idle result decides what MapSession does this frame.
        boolean gpuIdle = GpuTileBaker.frame();
        MapSession.frame(gpuIdle);
        // Addon frame work runs last, after map session work for the frame.
        AddonView.frame();
    }

    /**
     * Captures the world projection and camera rotation when the projection matrix is installed.
     */
    @Inject(method = "method_3188", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;setProjectionMatrix",
            ordinal = 0))
    private void selvevel$captureWorldProjection(CallbackInfo ci,
            @Local(ordinal = 0) Matrix4f projectionMatrix) {
        // The conjugate is written into a fresh quaternion, so the camera's own rotation is left
        // unchanged. For a unit rotation the conjugate is its inverse.
        class_4184 camera = ((class_757) (Object) this).method_19418();
        WorldProjection.capture(projectionMatrix,
                new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf())),
                camera.method_19326());
    }

    @Unique
    private static final WaypointHud selvevel$waypoints = new WaypointHud();

    /**
     * Draws waypoints just before the {@code gui} profiler section, pushed far behind the GUI.
     */
    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V",
            at = @At(value = "INVOKE_STRING",
                    target = "Lnet/minecraft/class_3695;method_15405(Ljava/lang/String;)V",
                    args = "ldc=gui"))
    private void selvevel$waypointsUnderGui(CallbackInfo ci,
            @Local class_332 graphics,
            @Local(argsOnly = true) class_9779 renderTickCounter) {
        class_4587 pose = graphics.method_51448();
        pose.method_22903();
        // Pushing 5000 units back in z keeps waypoints behind anything the GUI draws afterwards.
        pose.method_46416(0f, 0f, -5000f);
        selvevel$waypoints.render(graphics, renderTickCounter);
        // Must pair with the push above, or the GUI would inherit the z offset.
        pose.method_22909();
    }
}
