package dev.selvevel.mixin;

import dev.selvevel.MinimapHud;

import net.minecraft.class_1259;
import net.minecraft.class_332;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells HUD to leave space for the boss bars. This mixin reports the y of each drawn boss
 * bar so the minimap can move below them.
 */
@Mixin(class_337.class)
public abstract class BossBarMixin {
    /**
     * Runs at HEAD, once per drawn bar, so MinimapHud gets each bar's y argument before vanilla
     * draws that bar.
     */
    @Inject(method = "method_1799(Lnet/minecraft/class_332;IILnet/minecraft/class_1259;)V", at = @At("HEAD"))
    private void selvevel$bossBarDrawn(class_332 graphics, int x, int y, class_1259 event, CallbackInfo ci) {
        MinimapHud.bossBarDrawn(y);
    }
}
