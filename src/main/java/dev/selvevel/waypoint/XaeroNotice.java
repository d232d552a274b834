package dev.selvevel.waypoint;

import dev.selvevel.Selvevel;
import dev.selvevel.WorldKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import org.jspecify.annotations.Nullable;

/**
 * Offers, once per world, to import waypoints from Xaero's Minimap that the
 * player doesn't have yet.
 */
public final class XaeroNotice {
    /** Ticks to wait after entering a world before offering. */
    private static final int DELAY_TICKS = 100;
    /** Noted once per world, so the offer isn't repeated. */
    private static final String SHOWN_FILE = "xaero-import-offered";

    /**
     * Run when the player clicks the offer's link.
     */
    public static final String COMMAND = "/selvevel waypoint list";

    /**
     * checked is the world already looked at. pending is the world whose delay is running.
     */
    private static @Nullable String checked;
    private static @Nullable String pending;
    private static int ticks;

    private XaeroNotice() {
    }

    /** Looks for importable waypoints shortly after each world is entered. */
    public static void tick(Minecraft mc) {
        String key = mc.level != null && mc.player != null ? WorldKey.current() : null;
        if (key == null) {
            // checked is cleared only when the level is gone, so a moment without a player doesn't
            // restart the check. Re-entering a world checks it again, and the marker file stops a
            // repeat offer.
            if (mc.level == null) checked = null;
            pending = null;
            return;
        }
        if (key.equals(checked)) return;

        // Entering a different world restarts the delay.
        if (!key.equals(pending)) {
            pending = key;
            ticks = 0;
        }
        if (++ticks < DELAY_TICKS) return;

        // Marked before any work, so a world with nothing found isn't searched again every tick.
        checked = key;
        pending = null;

        Path shown = WorldKey.folder(key).resolve(SHOWN_FILE);
        if (Files.exists(shown)) return;

        WaypointStore store = WaypointStore.get();
        if (store == null) return;

        Component message = message(XaeroImport.find(), store);
        if (message == null) return;

        // The marker is written only when there is something to offer. If writing it fails, the
        // message is still shown and may be offered again next time.
        try {
            Files.createDirectories(shown.getParent());
            Files.writeString(shown, "");
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't note that the Xaero's import was offered for {}", key, e);
        }

        mc.gui.getChat().addMessage(message);
    }

    /** What to say about what a reader found, or {@code null} when there is nothing worth saying. */
    static @Nullable Component message(XaeroImport.@Nullable Found found, WaypointStore store) {
        if (found == null) return null;

        XaeroImport.World chosen = found.chosen();
        if (chosen != null) {
            // Counts only what the store lacks, so a fully imported set offers nothing.
            int count = XaeroImport.missing(chosen, store).size();
            if (count == 0) return null;

            Component waypoints = count == 1
                ? Component.translatable("selvevel.xaero.count_one")
                : Component.translatable("selvevel.xaero.count", count);
            return Component.translatable("selvevel.xaero.notice", waypoints, link());
        }

        // Several worlds, but none with anything new: nothing to offer.
        if (found.worlds().stream().allMatch(world -> XaeroImport.missing(world, store).isEmpty())) return null;

        return Component.translatable("selvevel.xaero.notice_server", link());
    }

    private static Component link() {
        return Component.translatable("selvevel.xaero.notice_link")
            .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent.RunCommand(COMMAND))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable("selvevel.xaero.notice_hover"))));
    }
}
