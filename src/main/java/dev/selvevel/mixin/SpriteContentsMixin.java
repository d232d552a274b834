package dev.selvevel.mixin;

import dev.selvevel.bake.BlockLooks;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports a {@code SpriteContents} to {@link BlockLooks} when it is closed, and carries a flag marking it as
 * freed so its pixels are not read afterwards.
 */
@Mixin(SpriteContents.class)
public abstract class SpriteContentsMixin implements BlockLooks.ClosingTexture
{
    /** True once this sprite has been marked as freed; volatile since it may be read from another thread. */
    @Unique private volatile boolean selvevel$closed;

    @Inject(method = "close", at = @At("HEAD"))
    private void selvevel$onClose(CallbackInfo ci)
    {
        // Let BlockLooks know this sprite is being freed, before the close itself runs.
        BlockLooks.closing(this);
    }

    /**
     * Only ever sets the flag to true; nothing in this class clears it, so a sprite stays marked
     * once freed.
     */
    @Override
    public void selvevel$markClosed()
    {
        this.selvevel$closed = true;
    }

    /**
     * Reads the volatile field, so a write made on another thread is visible here.
     */
    @Override
    public boolean selvevel$closed()
    {
        return this.selvevel$closed;
    }
}
