package dev.selvevel.mixin;

import com.mojang.realmsclient.dto.RealmsServer;

import dev.selvevel.WorldKey;

import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Notes the server entry built for a realm. */
@Mixin(RealmsServer.class)
public abstract class RealmsServerMixin {
    @Inject(method = "toServerData", at = @At("RETURN"))
    private void selvevel$noteRealm(String id, CallbackInfoReturnable<ServerData> cir) {
        // At RETURN, the built ServerData entry is paired with this realm's id.
        WorldKey.realmEntry(cir.getReturnValue(), ((RealmsServer) (Object) this).id);
    }
}
