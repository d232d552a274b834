package dev.selvevel.mixin;

import dev.selvevel.MapSession;
import dev.selvevel.waypoint.WaypointShare;

import java.util.BitSet;

import net.minecraft.class_2561;
import net.minecraft.class_2622;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_6606;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Connects server packets to local rebakes.
 */
@Mixin(class_634.class)
public abstract class ClientPacketListenerMixin {
    @Inject(method = "method_38543", at = @At("TAIL"))
    private void selvevel$onLightApplied(int x, int z, class_6606 data, boolean trustEdges, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Light packets are ignored while no client level is set.
        if (mc.field_1687 != null) {
            // Union of both light masks
            BitSet changed = (BitSet) data.method_38608().clone();
            changed.or(data.method_38609());
            // The set holds every index present in either mask, so a section counts as changed if
            // only one mask marks it.
            MapSession.lightUpdated(mc.field_1687, x, z, changed);
        }
    }

    @Inject(method = "method_11094", at = @At("TAIL"))
    private void selvevel$onBlockEntityData(class_2622 packet, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Same null-level guard; without a level there is nothing to rebake.
        if (mc.field_1687 != null) {
            MapSession.blockEntityChanged(mc.field_1687, packet.method_11293());
        }
    }

    /** Give shared waypoints in chat a clickable add link; overlay messages are left alone. */
    @ModifyArg(method = "method_43596", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_7594;method_44736(Lnet/minecraft/class_2561;Z)V"), index = 0)
    private class_2561 selvevel$linkSharedWaypoint(class_2561 message, boolean overlay) {
        return overlay ? message : WaypointShare.withAddLinkOnArrival(message);
    }

    /**
     * This chat call has no overlay flag, so every message on this path gets the add link.
     */
    @ModifyArg(method = "method_45724", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_7594;method_45746(Lnet/minecraft/class_2561;Lnet/minecraft/class_2556$class_7602;)V"), index = 0)
    private class_2561 selvevel$linkSharedWaypointSaid(class_2561 message) {
        return WaypointShare.withAddLinkOnArrival(message);
    }
}
