/*
 * Checks that Lights.carried gives the brightest light level held in either hand, using a player
 * built with a null level.
 */
package dev.selvevel.light;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class LightsTest {
    @Test
    void theBrightestLightInEitherHandIsCarried() {
        Player player = new Player(null, UUID.randomUUID(), "holder");
        // Empty hands give 0.
        assertEquals(0, Lights.carried(player));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TORCH));
        assertEquals(14, Lights.carried(player));
        // A lava bucket is no block item and still lights as lava does.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LAVA_BUCKET));
        // A lava bucket in the main hand, at 15, beats the torch in the off hand, at 14.
        assertEquals(15, Lights.carried(player));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        // Stone gives no light, so the off-hand torch decides again: both hands are read, not just
        // the main one.
        assertEquals(14, Lights.carried(player));
    }
}
