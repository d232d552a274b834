/*
 * Lets GuiStacks swap the pose stack held by GuiGraphicsExtractor, through the Poses interface
 * this mixin adds to that class.
 */
package dev.selvevel.mixin;

import dev.selvevel.render.GuiStacks;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

/** Gives {@link GuiStacks} the setter to swap the graphics extractor's pose stack. */
@Mixin(GuiGraphicsExtractor.class)
public abstract class GuiGraphicsMixin implements GuiStacks.Poses
{
    /**
     * Mutable lifts the final modifier from the shadowed field, so the setter below may assign it.
     */
    @Shadow @Final @Mutable private Matrix3x2fStack pose;

    @Override
    public void selvevel$setPose(Matrix3x2fStack p)
    {
        this.pose = p;
    }
}
