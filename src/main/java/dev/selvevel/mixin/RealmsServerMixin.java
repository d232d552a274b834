package dev.selvevel.mixin;

import dev.selvevel.WorldKey;

import net.minecraft.class_4877;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Notes the server entry built for a realm. */
@Mixin(class_4877.class)
public abstract class RealmsServerMixin {
    @Inject(method = "method_31403", at = @At("RETURN"))
    private void selvevel$noteRealm(String id, CallbackInfoReturnable<class_642> cir) {
        // At RETURN, the built class_642 entry is paired with this realm's field_22599.
        WorldKey.realmEntry(cir.getReturnValue(), ((class_4877) (Object) this).field_22599);
    }
}
