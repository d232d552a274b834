package dev.selvevel.mixin;

import dev.selvevel.MinimapHud;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells HUD to leave space for the boss bars. This mixin reports the y of each drawn boss
 * bar so the minimap can move below them.
 */
@Mixin(BossHealthOverlay.class)
public abstract class BossBarMixin {
    /**
     * Runs at HEAD, once per drawn bar, so MinimapHud gets each bar's y argument before vanilla
     * draws that bar.
     */
    @Inject(method = "extractBar(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IILnet/minecraft/world/BossEvent;)V", at = @At("HEAD"))
    private void selvevel$bossBarDrawn(GuiGraphicsExtractor graphics, int x, int y, BossEvent event, CallbackInfo ci) {
        MinimapHud.bossBarDrawn(y);
    }
}
