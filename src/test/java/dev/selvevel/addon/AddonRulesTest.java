/*
 * Checks the rules an Addon keeps for its mod: a throw from its code switches it off and closes
 * every handle and HUD hide it held. Requests outside the limits are refused, it may be used only
 * from the thread the client was made on, and a scanned entrypoint is accepted only from a jar
 * with exactly one mod.
 */
package dev.selvevel.addon;

import static org.junit.jupiter.api.Assertions.*;

import dev.selvevel.api.Handle;
import dev.selvevel.api.Hud;
import dev.selvevel.api.MapLayer;
import dev.selvevel.api.MapView;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AddonRulesTest {
    @BeforeAll
    static void aClientOnThisThread() throws Exception {
        new Minecraft(Files.createTempDirectory("selvevel-client").toFile());
    }

    @Test
    void anAddonThatThrowsIsSwitchedOffAndLetsGoOfWhatItHeld() {
        Addon addon = new Addon("thrower", "Thrower", true);
        Handle hold = addon.hide(Set.of(Hud.Part.MINIMAP, Hud.Part.WORLD_WAYPOINTS));
        MapLayer layer = addon.openLayer("roads");
        assertTrue(HudHides.minimapHidden() && HudHides.worldWaypointsHidden());
        // call runs the code given under that name and returns null when the code throws; the
        // throw also marks the addon failed.
        assertNull(addon.call("onReady", () -> {
            throw new IllegalStateException("boom");
        }));
        assertTrue(addon.failed());
        assertFalse(hold.isOpen() || layer.isOpen() || HudHides.minimapHidden() || HudHides.worldWaypointsHidden());
        int[] ran = {0};
        // Once the addon has failed, call no longer runs the code, as the untouched counter shows.
        assertNull(addon.call("again", () -> ran[0]++));
        assertEquals(0, ran[0]);
        // A failed mod is still answered, with handles that are closed.
        assertFalse(addon.openLayer("roads").isOpen() || addon.hide(Set.of(Hud.Part.MINIMAP)).isOpen());
        // The JVM's own errors go on up, through a wrapper but not through an ordinary exception.
        assertThrows(OutOfMemoryError.class, () -> new Addon("a", "A", true).call("x", () -> {
            throw new InvocationTargetException(new OutOfMemoryError());
        }));
        // An ordinary exception is caught even when its cause is a JVM error, so call returns
        // null.
        assertNull(new Addon("b", "B", true).call("x", () -> {
            throw new RuntimeException(new OutOfMemoryError());
        }));
    }

    @Test
    void badRequestsAreRefusedAndTheLimitsKept() throws Exception {
        Addon addon = new Addon("limits", "Limits", true);
        assertThrows(IllegalArgumentException.class, () -> addon.hide(Set.of()));
        // Layer names are refused when empty, with capitals, with a space, or 33 characters long.
        for (String bad : new String[] {"", "Roads", "a b", "x".repeat(33)}) {
            assertThrows(IllegalArgumentException.class, () -> addon.openLayer(bad), bad);
        }
        MapLayer first = addon.openLayer("roads.v2");
        assertThrows(IllegalArgumentException.class, () -> addon.openLayer("roads.v2"));
        // Together with the first layer, this loop fills MAX_OPEN; one more is refused until a
        // layer is closed.
        for (int i = 1; i < MapLayer.MAX_OPEN; i++) addon.openLayer("l" + i);
        assertThrows(IllegalStateException.class, () -> addon.openLayer("one-more"));
        first.close();
        assertTrue(addon.openLayer("roads.v2").isOpen());
        // Another mod's layer may have the same name.
        assertTrue(new Addon("other", "Other", true).openLayer("roads.v2").isOpen());
        addon.openView(Set.of());
        addon.openView(Set.of(MapView.Part.PLAYER));
        assertThrows(IllegalStateException.class, () -> addon.openView(Set.of()));
        // modId run on a pool thread fails with IllegalStateException, which the future wraps in
        // ExecutionException.
        var elsewhere = CompletableFuture.runAsync(addon::modId);
        assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, elsewhere::get).getCause());
    }

    @Test
    void aScannedAddonBelongsToTheOneModOfItsJarAndMustBeAnAddon() throws Exception {
        // Two mods in one jar, or none, give no scanned addon.
        assertNull(Addons.scanned(List.of("a", "b"), List.of("A", "B"), SampleAddon.class.getName()));
        assertNull(Addons.scanned(List.of(), List.of(), SampleAddon.class.getName()));
        var found = Addons.scanned(List.of("sample"), List.of("Sample"), SampleAddon.class.getName());
        assertEquals("sample", found.modId());
        assertInstanceOf(SampleAddon.class, found.create().call());
        // The named class need not be an addon to be scanned; the cast fails only when create's
        // callable runs.
        assertThrows(ClassCastException.class, () -> Addons.scanned(List.of("s"), List.of("S"), "java.lang.String").create().call());
    }
}
