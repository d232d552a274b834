package dev.selvevel.bake;

import net.minecraft.class_1163;
import net.minecraft.class_1920;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_6539;

import org.jspecify.annotations.Nullable;

/** Remembers which biome resolver a block asks for a tint with. */
final class TintProbe implements class_1920 {
    /**
     * Only the first resolver asked for is kept, so reset must run before each block is probed.
     */
    private @Nullable class_6539 asked;

    void reset() {
        asked = null;
    }

    boolean askedForBiome() {
        return asked != null;
    }

    @Nullable class_6539 asked() {
        return asked;
    }

    /** The tint kind of the resolver asked for, 0 when none or an unknown one was. */
    byte kind() {
        class_6539 resolver = asked;
        if (resolver == class_1163.field_5665) {
            return 1;
        }
        if (resolver == class_1163.field_5664) {
            return 2;
        }
        // Both of these resolvers give kind 4.
        if (resolver == class_1163.field_5666 || resolver == BiomeTints.water()) {
            return 4;
        }
        return 0;
    }

    @Override
    public int method_23752(class_2338 pos, class_6539 resolver) {
        if (asked == null) {
            asked = resolver;
        }
        // The answer is always -1; only the resolver passed is recorded.
        return -1;
    }

    @Override
    public @Nullable class_2586 method_8321(class_2338 pos) {
        return null;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        // Every position reads as the same block and fluid state, so what a block asks for does
        // not depend on its neighbours.
        return class_2246.field_10124.method_9564();
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return class_3612.field_15906.method_15785();
    }

    @Override
    public int method_31605() {
        return 384;
    }

    @Override
    public int method_31607() {
        return -64;
    }

    @Override
    public class_3568 method_22336() {
        return class_3568.field_52658;
    }

    @Override
    public float method_24852(class_2350 direction, boolean shade) {
        return 1;
    }
}
