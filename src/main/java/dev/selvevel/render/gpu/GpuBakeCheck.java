package dev.selvevel.render.gpu;

import dev.selvevel.Selvevel;
import dev.selvevel.Settings;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

// Decides whether GPU tile baking may show tiles. A view's first GPU tiles are
// also traced on the CPU and the two are compared; the view passes after TILES
// matching tiles that are fast enough. A mismatch, a run of failed draws or a
// game that went down during the first bakes turns baking off for the device,
// and GpuBakeRecord remembers that across games.
public final class GpuBakeCheck {
    public enum Mode { TRACE, GPU, CHECK }

    // Why baking turned off; kept per device in GpuBakeRecord.
    public enum Off { NO_MATCH, TOO_SLOW, CRASHED }

    // Limits for comparing a GPU tile with the traced one. Cost is judged by the
    // mean of the middle two of TILES tile costs.
    private static final String FORCED = System.getenv("SELVEVEL_GPU_BAKE");
    private static final int TILES = 4;
    private static final int FAILURES = 3;
    private static final double MAX_MEAN = 6;
    private static final double MAX_BIAS = 2.2;
    private static final double MAX_CHANNEL_BIAS = 3;
    private static final double MAX_MISMATCH = 0.02;
    private static final double MAX_ALPHA = 0.08;
    private static final double MAX_OVERLAY = 0.02;
    private static final int PASS_PIXELS = 65536; // a tile counts towards passing only with this many pixels known in both
    private static final int JUDGE_PIXELS = 2048; // below this many, a tile's colours aren't judged
    /**
     * Given in milliseconds and kept in nanoseconds, so the default of 50 becomes 50,000,000.
     */
    private static final long MAX_COST = Long.getLong("selvevel.gpuBakeMaxMs", 50) * 1_000_000L;
    // After this many draws in a row that failed, baking turns off.
    private static final int FAILURES_IN_A_ROW = 3;

    // Guards the check state and the record.
    private static final Object LOCK = new Object();
    /**
     * Volatile so mode() and trusted() can read it without taking LOCK.
     */
    private static volatile @Nullable Off off; // null while baking is on
    private static volatile boolean opened; // a device was opened
    private static boolean unproven; // the current mark is ours and not yet settled
    private static boolean retrying; // try this card again the next time it opens
    private static @Nullable String openedDevice; // the card the renderer is using, or null
    private static boolean closingHooked;
    private static boolean closing; // the shutdown hook has started to run
    private static int failuresInARow;

    private GpuBakeCheck() {}

    public static boolean wanted() {
        if ("0".equals(FORCED)) return false;
        return forcedOn() || Settings.get().gpuBaking;
    }

    // Baking was turned off.
    public static boolean failed() {
        return off != null;
    }

    public static @Nullable Off off() {
        return off;
    }

    private static boolean forcedOn() {
        return "1".equals(FORCED);
    }

    static boolean opened() {
        return opened;
    }

    // The renderer opened a device: a result recorded for it before is taken
    // over, otherwise the first bakes run under a mark in the record.
    static void open(@Nullable String device) {
        synchronized (LOCK) {
            opened = true;
            openedDevice = device;
            // With no device no mark is left, and checking() also returns early.
            if (device == null) return;
            GpuBakeRecord record = GpuBakeRecord.load();
            String mod = modVersion();
            // This is read before the retry removal, so a retry also undoes a CRASHED result just
            // recorded here for this same card.
            boolean elsewhere = readMark(record);
            if (retrying) {
                retrying = false;
                if (record.off.remove(device) != null) record.save();
            }
            Off saved = forcedOn() ? null : record.result(device, mod);
            if (!forcedOn() && saved == null && record.off.containsKey(device) && mod.equals(record.off.get(device).mod)) {
                Selvevel.LOGGER.info("GPU baking turned off once before on {} ({}); checking it again.", device,
                        record.off.get(device).result);
            }
            if (saved != null) {
                off = saved;
                Selvevel.LOGGER.info("GPU baking stays off on {}: {} here before. Tiles are traced on the CPU.", device,
                        saved);
                // Saved because readMark may have changed the record.
                record.save();
                return;
            }
            // Another live game holds the single mark slot. checking() tries again for each view
            // later.
            if (elsewhere) return;
            mark(record, device, mod);
        }
    }

    // Reads a mark left by another game. Returns true while that game still
    // runs; a mark whose game is gone means it went down during its first
    // bakes, and that card is turned off.
    private static boolean readMark(GpuBakeRecord record) {
        String crashed = record.starting;
        // This game's own mark is never treated as a crash.
        if (crashed != null && record.startingProcess != ProcessHandle.current().pid()) {
            if (ProcessHandle.of(record.startingProcess).filter(ProcessHandle::isAlive).isPresent()) return true;
            record.starting = null;
            if (!forcedOn()) {
                Selvevel.LOGGER.warn("The game went down during the first GPU bakes on {}. Tiles are traced on the CPU on that card from now on.",
                        crashed);
                // When forced on, the dead game's mark is dropped but its card isn't turned off.
                record.turnedOff(crashed, Off.CRASHED, record.startingMod == null ? "" : record.startingMod);
            }
        }
        return false;
    }

    // Leaves this game's mark in the record until the first bakes are proven.
    private static void mark(GpuBakeRecord record, String device, String mod) {
        record.starting = device;
        record.startingProcess = ProcessHandle.current().pid();
        record.startingMod = mod;
        record.save();
        unproven = true;
        if (!closingHooked) {
            closingHooked = true;
            // The hook is registered at most once per game.
            Runtime.getRuntime().addShutdownHook(new Thread(GpuBakeCheck::close, "selvevel-gpu-closing"));
        }
    }

    // A checking bake of the view is about to run; the first one of each view
    // runs under a mark, after taking over a result another game recorded.
    public static void checking(int view, boolean overlays) {
        synchronized (LOCK) {
            Check check = check(view, overlays);
            // Only a view's first checking bake goes on.
            if (check.sent) return;
            check.sent = true;
            String device = openedDevice;
            // A mark of ours is already pending, baking is off, no device is known, or shutdown
            // has begun.
            if (unproven || off != null || device == null || closing) return;
            GpuBakeRecord record = GpuBakeRecord.load();
            if (readMark(record)) return;
            String mod = modVersion();
            Off saved = forcedOn() ? null : record.result(device, mod);
            if (saved != null) {
                off = saved;
                Selvevel.LOGGER.warn("GPU baking turned off on {}: {} in another game. Tiles are traced on the CPU instead.",
                        device, saved);
                record.save();
                return;
            }
            mark(record, device, mod);
        }
    }

    // A checking bake of the view came back; once every sent view has, the mark is cleared.
    public static void readBack(int view, boolean overlays) {
        synchronized (LOCK) {
            check(view, overlays).readBack = true;
            // The mark is cleared only once every sent view has read back.
            if (unproven && allReadBack()) proven();
        }
    }

    private static boolean allReadBack() {
        // Views never sent don't hold the mark.
        return Arrays.stream(CHECKS).allMatch(check -> !check.sent || check.readBack);
    }

    public static final int SKY = 0;
    public static final int CAVE = 1;
    public static final int UNDER_ROOF = 2;

    private static final Check[] CHECKS = new Check[] {
            new Check("sky view"),
            new Check("cave view"),
            new Check("view under a roof"),
            new Check("sky view with overlays"),
            new Check("cave view with overlays"),
            new Check("view under a roof with overlays"),
    };

    private static final class Check {
        final String name;
        volatile boolean passed;
        boolean sent; // checking() ran for this view
        boolean readBack; // readBack() reported for this view
        int out;
        int compared;
        int failures;
        double worstMean;
        double worstBias;
        double worstMismatch;
        double worstAlpha;
        double worstOverlay;
        double worstChannel;
        final long[] costs = new long[TILES];
        Check(String name) {
            this.name = name;
        }
        void reset() {
            passed = false;
            compared = 0;
            failures = 0;
            worstMean = 0;
            worstBias = 0;
            worstMismatch = 0;
            worstAlpha = 0;
            worstOverlay = 0;
            worstChannel = 0;
        }
    }

    // Whether GPU tiles of the view can be shown: baking is on and the view
    // passed its check, with or without overlays.
    public static boolean trusted(int view) {
        if (!wanted() || off != null || failed()) return false;
        // A pass with or without overlays is enough.
        return check(view, false).passed || check(view, true).passed;
    }

    // How a tile of the view is baked. Until a device opens, the baker is asked
    // for and tiles are traced; a passed view bakes on the GPU; otherwise
    // fog-of-war tiles are traced and up to TILES checking bakes may be out.
    public static Mode mode(int view, boolean fogOfWar, boolean overlays) {
        if (!wanted() || off != null) return Mode.TRACE;
        if (!opened) {
            GpuTileBaker.use();
            return Mode.TRACE;
        }
        Check check = check(view, overlays);
        if (check.passed) return Mode.GPU;
        if (fogOfWar) return Mode.TRACE;
        synchronized (LOCK) {
            // Checked again under LOCK. Keeping compared + out at most TILES keeps compared within
            // the costs array.
            if (off != null || check.passed || check.compared + check.out >= TILES) return Mode.TRACE;
            check.out++;
        }
        return Mode.CHECK;
    }

    // Compares a GPU bake of a tile with the traced one. Pixels known in only
    // one of them are mismatches; the rest feed the colour, alpha and overlay
    // measures. A bad match turns baking off; TILES good tiles with enough known
    // pixels pass the view unless they are too slow.
    public static void compare(int view, int[] gpuMaps, int[] tracedMaps, byte @Nullable [] gpuOverlays, byte @Nullable [] tracedOverlays,
                               long cpuElapsedNanos) {
        boolean overlay = tracedOverlays != null;
        long measured = 0;
        long tracerQuit = 0;
        long wrongAlpha = 0;
        long wrongOverlay = 0;
        double totalDifference = 0;
        double totalBias = 0;
        double sumRed = 0;
        double sumGreen = 0;
        double sumBlue = 0;
        for (int i = 0; i < tracedMaps.length; i++) {
            int t = tracedMaps[i];
            int g = gpuMaps[i];
            // The top byte is alpha, and nonzero means the pixel is known. Red is the low byte,
            // then green, then blue.
            boolean traced = (t >>> 24) != 0;
            boolean gpu = (g >>> 24) != 0;
            // A pixel known in only one of the two counts as a mismatch and is not measured.
            if (traced != gpu) {
                tracerQuit++;
                continue;
            }
            if (!traced) continue;
            measured++;
            if (t >>> 24 != g >>> 24) wrongAlpha++;
            // Missing GPU overlays while traced ones exist counts every measured pixel as wrong.
            if (overlay && (gpuOverlays == null || gpuOverlays[i] != tracedOverlays[i])) wrongOverlay++;
            int dr = (g & 0xFF) - (t & 0xFF);
            int dg = ((g >> 8) & 0xFF) - ((t >> 8) & 0xFF);
            int db = ((g >> 16) & 0xFF) - ((t >> 16) & 0xFF);
            // For example, dr 6, dg -3, db 0 adds 3 to the difference and 1 to the bias.
            totalDifference += (Math.abs(dr) + Math.abs(dg) + Math.abs(db)) / 3.0;
            totalBias += (dr + dg + db) / 3.0;
            sumRed += dr;
            sumGreen += dg;
            sumBlue += db;
        }
        Check check = check(view, overlay);
        synchronized (LOCK) {
            check.out--;
            if (off != null || check.passed) return;
            // Divides by all pixels, including those unknown in both.
            double mismatch = (double) tracerQuit / tracedMaps.length;
            // Colours, alpha and overlays are judged only with enough known pixels.
            boolean comparable = measured >= JUDGE_PIXELS;
            double meanDifference = comparable ? totalDifference / measured : 0;
            double bias = comparable ? totalBias / measured : 0;
            // The largest per-channel signed sum averaged over measured pixels, so opposite errors
            // within a channel cancel.
            double channelBias = comparable ? Math.max(Math.abs(sumRed), Math.max(Math.abs(sumGreen), Math.abs(sumBlue))) / measured : 0;
            // Divides by at least PASS_PIXELS. For example, 100 wrong out of 2048 measured gives
            // about 0.15% rather than 4.9%.
            double mismatchedAlpha = comparable ? (double) wrongAlpha / Math.max(measured, PASS_PIXELS) : 0;
            double mismatchedOverlay = comparable && overlay ? (double) wrongOverlay / measured : 0;
            if (meanDifference > MAX_MEAN || Math.abs(bias) > MAX_BIAS || channelBias > MAX_CHANNEL_BIAS
                    || mismatch > MAX_MISMATCH || mismatchedAlpha > MAX_ALPHA || mismatchedOverlay > MAX_OVERLAY) {
                fail(Off.NO_MATCH, String.format(Locale.ROOT, "a %s tile doesn't match the tracer's (mean difference %.2f/255, %+.2f brighter, one channel off by %.2f, %.2f%% known/unknown mismatch, %.2f%% different alpha, %.2f%% different overlay bits)",
                        check.name, meanDifference, bias, channelBias, mismatch * 100, mismatchedAlpha * 100, mismatchedOverlay * 100));
                return;
            }
            // Too few known pixels to count towards passing.
            if (measured < PASS_PIXELS) return;
            check.costs[check.compared++] = cpuElapsedNanos;
            check.worstMean = Math.max(check.worstMean, meanDifference);
            // Keeps the sign of the largest bias.
            check.worstBias = Math.abs(bias) > Math.abs(check.worstBias) ? bias : check.worstBias;
            check.worstMismatch = Math.max(check.worstMismatch, mismatch);
            check.worstAlpha = Math.max(check.worstAlpha, mismatchedAlpha);
            check.worstOverlay = Math.max(check.worstOverlay, mismatchedOverlay);
            check.worstChannel = Math.max(check.worstChannel, channelBias);
            if (check.compared < TILES) return;
            long[] sorted = check.costs.clone();
            Arrays.sort(sorted);
            // Relies on TILES being 4. For example, 10, 20, 30 and 90 ms give 25 ms, ignoring one
            // outlier at each end.
            long tileCost = (sorted[1] + sorted[2]) / 2; // mean of the middle two costs
            if (tileCost > MAX_COST && !forcedOn()) {
                fail(Off.TOO_SLOW, String.format(Locale.ROOT, "a %s tile takes %.1f ms, past the %.0f ms that stalls a frame",
                        check.name, tileCost / 1e6, MAX_COST / 1e6));
                return;
            }
            check.passed = true;
            Selvevel.LOGGER.info("GPU baking matches the tracer on {} ({}): on", GpuTileBaker.device(),
                    String.format(Locale.ROOT, "%s, %d tiles, %.1f ms a tile, worst: mean difference %.2f/255, %+.2f brighter, one channel off by %.2f, %.2f%% known/unknown mismatch, %.2f%% different alpha, %.2f%% different overlay bits",
                            check.name, check.compared, tileCost / 1e6, check.worstMean, check.worstBias,
                            check.worstChannel, check.worstMismatch * 100, check.worstAlpha * 100, check.worstOverlay * 100));
        }
    }

    // A checking bake of the view came back without a comparison; after
    // FAILURES that couldn't draw at all, baking turns off.
    public static void undrawn(int view, boolean overlays, boolean cannotDraw) {
        Check check = check(view, overlays);
        synchronized (LOCK) {
            check.out--;
            // Bakes that came back for other reasons only free their slot.
            if (!cannotDraw || off != null || check.passed) return;
            // These failures are cleared only by retry(), not by later successes.
            if (++check.failures >= FAILURES) {
                fail(Off.NO_MATCH, "couldn't draw any of " + check.failures + " " + check.name + " tiles");
            }
        }
    }

    // Whether a GPU draw succeeded; FAILURES_IN_A_ROW failures in a row turn
    // baking off.
    public static void drawn(boolean any) {
        synchronized (LOCK) {
            // Any successful draw restarts the count.
            failuresInARow = any ? 0 : failuresInARow + 1;
            if (failuresInARow >= FAILURES_IN_A_ROW && off == null) {
                fail(Off.NO_MATCH, "couldn't draw " + failuresInARow + " tiles in a row");
            }
        }
    }

    // A baker hit an error that makes its tiles unusable.
    static void broken(String problem) {
        synchronized (LOCK) {
            if (off == null) fail(Off.NO_MATCH, problem);
        }
    }

    // Shutdown hook: the game is closing normally, so its mark is cleared.
    private static void close() {
        synchronized (LOCK) {
            // closing keeps checking() from leaving a new mark once the hook has run.
            closing = true;
            proven();
        }
    }

    // Clears this game's mark from the record while one is unsettled.
    private static void proven() {
        synchronized (LOCK) {
            if (unproven) {
                GpuBakeRecord record = GpuBakeRecord.load();
                clearMark(record);
                record.save();
            }
        }
    }

    private static void clearMark(GpuBakeRecord record) {
        unproven = false;
        // Only this process's mark is removed. A mark left by another game stays.
        if (record.startingProcess == ProcessHandle.current().pid()) record.starting = null;
    }

    // Tries GPU baking again: a failure and every check are cleared, or, while
    // baking is still on, a failure recorded for the opened device is forgotten.
    public static void retry() {
        synchronized (LOCK) {
            // An open() still to come consumes the flag and forgets the device's recorded result.
            retrying = true;
            if (off == null) {
                // Still on with a known device, so the recorded result is forgotten now and the
                // flag isn't needed.
                if (opened && openedDevice != null) {
                    retrying = false;
                    GpuBakeRecord record = GpuBakeRecord.load();
                    if (record.off.remove(openedDevice) != null) record.save();
                }
                return;
            }
            off = null;
            // mode() goes back to asking for the baker, and the next open() sees retrying.
            opened = false;
            failuresInARow = 0;
            for (Check check : CHECKS) check.reset();
            GpuTileBaker.retry();
        }
    }

    private static String modVersion() {
        return FabricLoader.getInstance().getModContainer("selvevel")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("");
    }

    private static Check check(int view, boolean overlays) {
        // Views 0 to 2 are without overlays and 3 to 5 with. For example, CAVE with overlays is 1
        // + 3 = 4.
        return CHECKS[view + (overlays ? UNDER_ROOF + 1 : 0)];
    }

    // Turns baking off and records why for the device; unless it's only too
    // slow, the player is told in chat.
    private static void fail(Off why, String details) {
        off = why;
        String device = GpuTileBaker.device();
        Selvevel.LOGGER.warn("GPU baking turned off on {}: {}. Tiles are traced on the CPU instead.",
                device, details);
        GpuBakeRecord record = GpuBakeRecord.load();
        record.turnedOff(device, why, modVersion());
        // The mark is cleared only when no sent view still awaits a read-back.
        if (unproven && allReadBack()) clearMark(record);
        record.save();
        // Too slow is logged and recorded, but nothing is shown in chat.
        if (why == Off.TOO_SLOW) return;
        // Chat is touched on the client thread.
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            Component display = Component.translatable("selvevel.gpu_baking.failed");
            mc.gui.hud.getChat().addClientSystemMessage(display);
        });
    }
}
