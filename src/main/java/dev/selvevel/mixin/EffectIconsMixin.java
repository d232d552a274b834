package dev.selvevel.mixin;

import dev.selvevel.MinimapHud;

import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the minimap when the HUD has finished drawing the status effect icons, by hooking the return of
 * {@link Hud}'s {@code extractEffects}.
 */
@Mixin(Hud.class)
public abstract class EffectIconsMixin
{
    /**
     * RETURN injects before every return point of the method, so the minimap is notified however
     * the effects drawing exits.
     */
    @Inject(method = "extractEffects", at = @At("RETURN"))
    private void selvevel$effectIconsDrawn(CallbackInfo ci)
    {
        MinimapHud.effectIconsDrawn();
    }
}
