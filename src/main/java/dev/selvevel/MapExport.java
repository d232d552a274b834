package dev.selvevel;

import dev.selvevel.bake.BlockLooks;
import dev.selvevel.data.ImageExport;
import dev.selvevel.data.TileStore;
import dev.selvevel.drawing.Drawing;
import dev.selvevel.drawing.ExportDrawings;
import dev.selvevel.render.CaveSliceTiles;
import dev.selvevel.render.ExportFog;
import dev.selvevel.render.MapLevel;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Saves the map as a screenshot, on a background thread so the game stays responsive while it does. */
public final class MapExport {
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    /**
     * Volatile because the game thread reads it while the export thread clears it.
     */
    private static volatile @Nullable MapExport running;

    private final Path file;
    /**
     * Written by the export thread and read on the game thread to draw the bar.
     */
    private volatile double progress;

    private MapExport(Path file) {
        this.file = file;
    }

    /** The export in progress, or {@code null}. Only one runs at a time. */
    public static @Nullable MapExport running() {
        return running;
    }

    /** From 0 to 1. */
    public double progress() {
        return progress;
    }

    /** Starts writing the map to a file, and reports whether it started: only one runs at a time. */
    public static boolean start(TileStore store, ImageExport.Area area, boolean smoke, List<Drawing> drawings) {
        return start(store, area, smoke, 0.0F, drawings);
    }

    /**
     * The common path: catches {@code store} up, reads its tiles, and writes them out.
     *
     * @param night a night transform to paint into the file, 0 for none
     */
    public static boolean start(
            TileStore store, ImageExport.Area area, boolean smoke, float night, List<Drawing> drawings) {
        ExportFog.Look look = smoke ? ExportFog.Look.SMOKE : ExportFog.Look.FOG;
        // Runs on the export thread, so catching up happens off the game thread.
        Source source = () -> {
            store.catchUp();
            return ImageExport.Tiles.of(store);
        };
        return start(source, area, look, night, drawings);
    }

    /** Saves one cave layer as a top-down map from its slice tiles. */
    public static boolean startCave(MapLevel level, int layer, ImageExport.Area area, List<Drawing> drawings) {
        BlockLooks looks = BlockLooks.get();
        if (looks == null) {
            return false;
        }
        // Checked here to skip building the slice tiles; the synchronized start checks again.
        if (running != null) {
            return false;
        }
        CaveSliceTiles tiles = new CaveSliceTiles(level, layer, looks);
        return start(() -> tiles, area, ExportFog.Look.CAVE, 0.0F, drawings);
    }

    /**
     * Synchronized so two callers can't both see no export running and start one each.
     */
    private static synchronized boolean start(
            Source source, ImageExport.Area area, ExportFog.Look look, float night, List<Drawing> drawings) {
        if (running != null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        Path folder = mc.gameDirectory.toPath().resolve("screenshots");
        // Leftovers of unfinished exports go; the new file gets a name not yet taken.
        ImageExport.deleteUnfinished(folder, "selvevel_");
        Path file = folder.resolve("selvevel_" + LocalDateTime.now().format(NAME) + ".png");
        // Taken names get a count suffix: selvevel_<time>_1.png, then _2, and so on.
        int tries = 1;
        while (file.toFile().exists()) {
            file = folder.resolve("selvevel_" + LocalDateTime.now().format(NAME) + "_" + tries + ".png");
            tries++;
        }
        MapExport export = new MapExport(file);
        running = export;
        // Fixed copies of the drawings, taken on this thread.
        List<Drawing> marks =
                drawings.stream().map(Drawing::fixed).toList();
        // Font options are read here, on the game thread, so exported text uses the same glyphs.
        Set<String> fontOptions = new HashSet<>();
        if (mc.options.forceUnicodeFont().get()) {
            fontOptions.add("uniform");
        }
        if (mc.options.japaneseGlyphVariants().get()) {
            fontOptions.add("jp");
        }

        // Daemon, so an unfinished export doesn't keep the game process alive on quit.
        Thread thread = new Thread(() -> export.run(source, area, look, night, marks, fontOptions), "selvevel-export");
        thread.setDaemon(true);
        // Low priority, so the game keeps running smoothly.
        thread.setPriority(Thread.MIN_PRIORITY + 1);
        thread.start();
        return true;
    }

    private void run(
            Source source,
            ImageExport.Area area,
            ExportFog.Look look,
            float night,
            List<Drawing> drawings,
            Set<String> fontOptions) {
        Component message;
        try {
            ImageExport.Tiles tiles = source.open();
            // Preparing fills the first share of the progress bar, writing the rest.
            double share = tiles.prepareShare();
            // With a share of 0.25, preparing moves progress from 0 to 0.25 and writing from 0.25
            // to 1.
            tiles.prepare(area, p -> progress = p * share);
            // Fog first, then the drawings on top.
            ImageExport.Finish finish = ExportFog.build(tiles, area, look, night);
            if (!drawings.isEmpty()) {
                finish = finish.then(ExportDrawings.build(
                        drawings, area, Minecraft.getInstance().getResourceManager(), fontOptions));
            }
            ImageExport.write(tiles, area, file, finish, night, p -> progress = share + (1 - share) * p);
            Path absolute = file.toAbsolutePath();
            Component link = Component.literal(absolute.getFileName().toString())
                    .withStyle(ChatFormatting.UNDERLINE)
                    .withStyle(style -> style.withClickEvent(new ClickEvent.OpenFile(absolute.toString())));
            message = Component.translatable("selvevel.export.done", link);
        } catch (Exception e) {
            Selvevel.LOGGER.error("Couldn't export the map to {}", file, e);
            // String.valueOf turns a missing message into the text "null" instead of failing.
            message = Component.translatable("selvevel.export.failed", String.valueOf(e.getMessage()));
        } finally {
            // Cleared even on failure, so a later export can start; this happens before the chat
            // message is posted.
            running = null;
        }
        Component shown = message;
        Minecraft mc = Minecraft.getInstance();
        // Chat is only touched on the game thread.
        mc.execute(() -> mc.gui.hud.getChat().addClientSystemMessage(shown));
    }

    private interface Source {
        ImageExport.Tiles open() throws InterruptedException;
    }
}
