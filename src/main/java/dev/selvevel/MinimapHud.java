package dev.selvevel;

import dev.selvevel.addon.HudHides;
import dev.selvevel.api.DimensionId;
import dev.selvevel.compat.Cobblemon;
import dev.selvevel.drawing.DrawingOverlay;
import dev.selvevel.drawing.DrawingStore;
import dev.selvevel.render.AddonOverlay;
import dev.selvevel.render.Circle;
import dev.selvevel.render.MapLevel;
import dev.selvevel.render.MapViewport;
import dev.selvevel.render.Markers;
import dev.selvevel.render.MinimapFrames;
import dev.selvevel.render.Radar;
import dev.selvevel.render.ShownText;
import dev.selvevel.render.TextSize;
import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.waypoint.Waypoint;
import dev.selvevel.waypoint.WaypointOverlay;
import dev.selvevel.waypoint.WaypointStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * HUD element that draws the minimap in a screen corner, centered on the
 * viewer, with optional info lines below it. When the shown layer changes,
 * the old layer is held until the new one is ready and then crossfaded.
 */
public final class MinimapHud implements HudElement {

    public static final int MARGIN = 6;
    // hotbar: half of its width, and the height kept clear above the bottom edge
    private static final int HOTBAR_HALF_WIDTH = 91;
    private static final int HOTBAR_HEIGHT = 50;
    // status effect icons in the top right: column width and row height
    private static final int EFFECT_WIDTH = 25;
    private static final int EFFECT_ROW = 26;
    // counts the beneficial and harmful effects that show an icon
    private static int[] effectCounts(LocalPlayer player) {
        int beneficial = 0;
        int harmful = 0;
        for (MobEffectInstance effect : player.getActiveEffects()) {
            // Effects without an icon take no room in the corner, so they aren't counted.
            if (!effect.showIcon()) continue;
            if (effect.getEffect().value().isBeneficial()) beneficial++;
            else harmful++;
        }
        return new int[] { beneficial, harmful };
    }
    private static final int[] NO_EFFECTS = { 0, 0 };
    // boss bars at the top: half of the bar width, and the bar height
    private static final int BOSS_BAR_HALF_WIDTH = 91;
    private static final int BOSS_BAR_HEIGHT = 5;
    private static int bossBarsBottom;
    private static final int SMALLEST = 64;
    private static final int INFO_COLOR = 0xFFFFFFFF;
    private static final int BED_TIME_COLOR = 0xFF9CC4FF;
    private static boolean effectIconsDrawn;

    // x, y, side and total height of the last drawn minimap; null when the
    // minimap isn't drawn
    private static int @Nullable [] shown;

    /** The minimap's last drawn x, y, side and total height (map + info
     * lines), or null when it wasn't drawn. */
    public static int @Nullable [] shown() {
        return shown;
    }

    // while positive, replaces the configured size and turns off the hotbar
    // avoidance
    static void holdSize(int size) {
        heldSize = size;
    }

    private static int heldSize;

    private final MapViewport viewport = new MapViewport();
    private final MapViewport fading = new MapViewport();
    private int fadingLayer;
    private long fadeStart = -1;
    private final DrawingOverlay drawings = new DrawingOverlay();
    private final WorldBorderOverlay worldBorder = new WorldBorderOverlay();
    private final AddonOverlay addons = new AddonOverlay();
    private int shownLayer;
    private boolean showing;
    private long holdStart = -1;
    private static final long LAYER_HOLD_MS = 3000;
    private static final long LAYER_FADE_MS = 300;

    /**
     * Where the minimap sits: the corner's edges, whether it is centered
     * horizontally, and its offsets from the edges.
     */
    record Anchor(boolean right, boolean top, boolean centered, int dx, int dy) {
        static Anchor of(Settings s) {
            Settings.Corner c = s.minimapCorner;
            return new Anchor(
                    c == Settings.Corner.TOP_RIGHT || c == Settings.Corner.BOTTOM_RIGHT,
                    c == Settings.Corner.TOP_RIGHT || c == Settings.Corner.TOP_LEFT,
                    s.minimapCentered, s.minimapOffsetX, s.minimapOffsetY);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, DeltaTracker tracker) {
        float dt = tracker.getGameTimeDeltaPartialTick(true);
        Minecraft mc = Minecraft.getInstance();
        Settings settings = Settings.get();
        Screen screen = mc.gui.screen();
        // the HUD reports effect icons and boss bars each frame; take and reset them
        boolean effectIcons = effectIconsDrawn;
        effectIconsDrawn = false;
        int bossBars = bossBarsBottom;
        bossBarsBottom = 0;
        // This is cleared first, so every early return leaves shown() null for the frame.
        shown = null;
        // the minimap stays visible while it is being placed
        boolean editing = screen instanceof MinimapPositionScreen;
        // While the position screen is open, only canDraw can hide the minimap.
        if ((!editing && (!settings.minimap || mc.gui.hud.isHidden()
                || (screen != null && !(screen instanceof ChatScreen))
                || Cobblemon.inBattle() || debugScreenOpen(mc)
                || HudHides.minimapHidden()))
                || !canDraw(mc)) {
            // The hold timer is reset so a layer hold doesn't span frames where the minimap was
            // hidden.
            holdStart = -1;
            return;
        }
        // The enlarged size is a percentage of the normal size. For example, 128 at 150 gives 192.
        int size = SelvevelClient.minimapEnlarged()
                ? Math.round(settings.minimapSize * settings.minimapEnlarged / 100f)
                : settings.minimapSize;
        int[] mapBounds = draw(gui, dt, Anchor.of(settings),
                effectIcons ? effectCounts(mc.player) : NO_EFFECTS,
                bossBars,
                size);
        // Only the map's x, y, side and total height, entries 4 to 7 of draw's result, are
        // published.
        shown = new int[] { mapBounds[4], mapBounds[5], mapBounds[6],
                mapBounds[7] };
    }

    /**
     * Draws the minimap in the top or bottom right corner, following the
     * configured corner's vertical side only; when the minimap is turned off
     * it is drawn dimmed.
     */
    public void preview(GuiGraphicsExtractor gui, float dt) {
        Minecraft mc = Minecraft.getInstance();
        if (!canDraw(mc)) return;
        Settings settings = Settings.get();
        boolean top = settings.minimapCorner == Settings.Corner.TOP_RIGHT
                || settings.minimapCorner == Settings.Corner.TOP_LEFT;
        int[] bounds = draw(gui, dt, new Anchor(true, top, false, MARGIN, MARGIN),
                NO_EFFECTS, 0, settings.minimapSize);
        if (!settings.minimap) {
            if (settings.minimapShape == Settings.Shape.ROUND) {
                // The disc is 2 px wider than the map so it also covers the round frame.
                MapCanvas.of(gui).solid(new Circle(
                        bounds[4] + bounds[6] / 2f, bounds[5] + bounds[6] / 2f,
                        bounds[6] / 2f + 2f).disc(), 0xB0101418);
                // Info lines make bounds[3] reach past the frame. Without them it equals the frame
                // bottom and nothing more is dimmed.
                if (bounds[3] > bounds[5] + bounds[6] + 2) {
                    gui.fill(bounds[0], bounds[5] + bounds[6] + 2, bounds[2], bounds[3], 0xB0101418);
                }
            } else {
                gui.fill(bounds[0], bounds[1], bounds[2], bounds[3], 0xB0101418);
            }
        }
    }

    public void close() {
        // Both viewports are released, including the one that only draws during a crossfade.
        viewport.close();
        fading.close();
    }

    private static boolean debugScreenOpen(Minecraft mc) {
        return mc.debugEntries.isOverlayVisible();
    }

    private boolean canDraw(Minecraft mc) {
        return MapSession.get() != null && mc.player != null
                && mc.level != null && ServerRules.minimapAllowed();
    }

    /**
     * Draws the minimap at {@code wanted} px (before the on-screen fit) at the
     * given anchor, keeping clear of the given effect rows and boss bars.
     * Returns the drawn frame and info strip (left, top, right, bottom), then
     * the map's x, y, side and total height.
     */
    private int[] draw(GuiGraphicsExtractor gui, float dt, Anchor anchor, int[] effects,
                       int bossBottom, int wanted) {
        Minecraft mc = Minecraft.getInstance();
        MapSession session = MapSession.get();
        Entity viewer = MapSession.viewer();
        Settings settings = Settings.get();
        Vec3 pos = viewer.getPosition(dt);
        Font font = mc.font;
        List<InfoLine> info = infoLines(settings, viewer, mc);
        float text = TextSize.scale(settings.minimapTextSize);
        // info lines are 10px apart at the text scale
        int infoHeight = (int) Math.ceil(info.size() * 10 * text);

        // A held size also turns off hotbar avoidance.
        int[] placed = place(anchor, heldSize > 0 ? heldSize : wanted, heldSize <= 0,
                gui.guiWidth(), gui.guiHeight(), infoHeight, effects, bossBottom);
        int x = placed[0];
        int y = placed[1];
        int size = placed[2];

        // Integer.MIN_VALUE stands for the surface layer here, as in zoom and layerToShow.
        int wantedLayer = settings.autoCaves && ServerRules.caveMapsAllowed()
                ? session.autoLayer(viewer) : Integer.MIN_VALUE;
        boolean round = settings.minimapShape == Settings.Shape.ROUND;
        float yaw = Markers.onMap(viewer.getViewYRot(dt));
        float turn = settings.minimapLockNorth ? 0f : turn(yaw);

        double centerU = Projection.u(pos.x, pos.z);
        double centerV = Projection.v(pos.x, pos.y, pos.z);
        // This view has no shape or turn. It is only used to pick the layer, not to draw.
        int layer = layerToShow(session.map(), new MapViewport.View(
                x, y, size, size, centerU, centerV,
                zoom(session.map(), wantedLayer), wantedLayer));

        float opacity = settings.opacity();
        // A negative fadeStart means no crossfade is running, so the shown layer draws at full
        // opacity. Once fade reaches 1, fadeStart is reset and the old layer is no longer drawn.
        float fade = fadeStart < 0 ? 1f
                : (System.currentTimeMillis() - fadeStart) / (float) LAYER_FADE_MS;
        if (fade < 1f) {
            // with the new layer drawn over it at opacity·fade, this keeps the
            // combined opacity of both layers at `opacity`
            fading.opacity(opacity * (1f - fade) / (1f - opacity * fade));
            fading.draw(gui, session.map(), new MapViewport.View(
                    x, y, size, size, centerU, centerV,
                    zoom(session.map(), fadingLayer), fadingLayer,
                    round, true, turn), 0, false, null);
        } else fadeStart = -1;

        // The new layer draws at opacity·fade over the old one. With opacity 0.8 and fade 0.5, the
        // new layer draws at 0.4 and the old at 0.4/0.6 ≈ 0.667, so the total is 0.4 + 0.667·0.6 =
        // 0.8.
        float shownOpacity = opacity * Math.min(1f, fade);
        viewport.opacity(shownOpacity);
        MapViewport.View view = new MapViewport.View(
                x, y, size, size, centerU, centerV,
                zoom(session.map(), layer), layer, round, true, turn);
        var ground = view.ground();
        viewport.draw(gui, session.map(), view, 0,
                Settings.get().claims == Settings.ClaimsShown.ALWAYS,
                () -> session.lights().draw(gui, ground, dt, shownOpacity,
                        ServerRules.radarAllowed() && settings.radarOnMinimap));
        gui.enableScissor(x, y, x + size, y + size);
        session.crafts().draw(gui, ground, dt, opacity);
        if (settings.worldBorder == Settings.WorldBorderShown.ALWAYS) {
            worldBorder.draw(gui, font, ground, mc.level, viewer);
        }
        DrawingStore drawings = DrawingStore.get();
        if (drawings != null && settings.drawings == Settings.DrawingsShown.ALWAYS) {
            this.drawings.draw(gui, font, ground,
                    drawings.in(mc.level.dimension().identifier().toString()),
                    null, null, false);
        }
        DimensionId dimension = AddonOverlay.any()
                ? addons.dimension(mc.level.dimension().identifier().toString()) : null;
        if (dimension != null) addons.drawLines(gui, view, dimension, false);
        gui.disableScissor();
        MinimapFrames.draw(gui, settings.minimapFrame, round, x, y, size);
        // The blips are collected once and drawn in two passes, before and after the addon markers
        // and waypoints, so both passes show the same set.
        List<Radar.Blip> blips = ServerRules.radarAllowed() && settings.radarOnMinimap
                ? Radar.collect(view, dt, false) : List.of();
        Radar.draw(gui, view, blips, false, false);
        if (dimension != null) addons.drawMarkers(gui, view, dimension, false);
        WaypointStore waypoints = WaypointStore.get();
        if (waypoints != null && settings.waypointsOnMap) {
            List<Waypoint> near = waypoints
                    .shownIn(mc.level.dimension().identifier().toString()).stream()
                    .filter(w -> WaypointStore.isNear(w, viewer)).toList();
            WaypointOverlay.draw(gui, view,
                    WaypointOverlay.layout(view, near, false), false, null);
        }
        Radar.draw(gui, view, blips, false, true);
        // with north locked the arrow turns; otherwise the map turns under it
        Markers.player(gui, x + size / 2f, y + size / 2f,
                settings.minimapLockNorth ? yaw : 180f,
                5f * settings.arrowScale());

        if (settings.compass) {
            if (settings.minimapLockNorth) {
                compass(gui, font, x, y, size, TextSize.scale(settings.minimapCompassSize));
            } else {
                turnedCompass(gui, font, x, y, size, TextSize.scale(settings.minimapCompassSize),
                        round, turn);
            }
        }

        float textY = y + size + 4;
        // the painted bounds of the frame and the info strip
        float blLeft = x - 2;
        float blBottom = x + size + 2;
        for (InfoLine line : info) {
            float width = font.width(line.text()) * text;
            float lx = anchor.centered() ? x + (float) Math.floor((size - width) / 2)
                    : anchor.right() ? x + size - width : x;
            // Text is kept 1 px inside both screen edges, then snapped to the text scale's pixel
            // grid.
            lx = TextSize.snap(Math.max(1, Math.min(lx, gui.guiWidth() - 1 - width)));
            gui.pose().pushMatrix();
            gui.pose().translate(lx, textY);
            gui.pose().scale(text);
            ShownText.draw(gui, font, line.text(), 0, 0, line.color(), true);
            gui.pose().popMatrix();
            blLeft = Math.min(blLeft, lx - 1);
            blBottom = Math.max(blBottom, lx + width + 1);
            textY += 10 * text;
        }
        // The first four values are the frame and strip bounds. The bottom ends 2 px under the map
        // without info lines, or under the last line with them.
        return new int[] {
                (int) Math.floor(blLeft), y - 2,
                (int) Math.ceil(blBottom),
                info.isEmpty() ? y + size + 2 : y + size + 4 + infoHeight,
                x, y, size, size + infoHeight };
    }

    /**
     * The layer to show. When the wanted layer changes, the shown one is held
     * until the wanted one is ready, {@link #LAYER_HOLD_MS} has passed, or the
     * shown one shows nothing; the switch then crossfades unless either layer
     * is the surface.
     */
    private int layerToShow(MapLevel level, MapViewport.View wanted) {
        long now = System.currentTimeMillis();
        // A hold only starts when a layer was already showing and the wanted layer differs from
        // it. The timer starts on the first such frame and keeps running until the switch.
        if (showing && wanted.layer() != shownLayer) {
            if (holdStart < 0) holdStart = now;
            // This checks the old layer at its own zoom, so that a layer which has run out of map
            // data is dropped without waiting.
            var fixed = new MapViewport.View(wanted.x(), wanted.y(), wanted.width(),
                    wanted.height(), wanted.centerU(), wanted.centerV(),
                    zoom(level, shownLayer), shownLayer);
            boolean oldShows = MapViewport.showsAnything(level, fixed);
            if (MapViewport.ready(level, wanted) || now - holdStart > LAYER_HOLD_MS
                    || !oldShows) {
                // The switch only crossfades when the old layer still showed something and neither
                // layer is Integer.MIN_VALUE, the surface. Otherwise the new layer appears at
                // once.
                if (oldShows && shownLayer != Integer.MIN_VALUE
                        && wanted.layer() != Integer.MIN_VALUE) {
                    fadingLayer = shownLayer;
                    fadeStart = now;
                } else fadeStart = -1;
                shownLayer = wanted.layer();
                holdStart = -1;
            }
            return shownLayer;
        }
        if (!showing) fadeStart = -1;
        // On the first call, or when the layer didn't change, the shown layer simply follows the
        // wanted one.
        showing = true;
        shownLayer = wanted.layer();
        holdStart = -1;
        return shownLayer;
    }

    /**
     * The zoom for a layer: the configured zoom, but no further out than 0.5
     * unless it is the surface layer of a map with overviews.
     */
    private static double zoom(MapLevel level, int layer) {
        double zoom = Settings.get().zoom();
        // Only the surface of a map with overviews may zoom out past 0.5. A configured zoom of
        // 0.25 becomes 0.5 on any other layer.
        return layer == Integer.MIN_VALUE && level.hasOverviews() ? zoom
                : Math.max(zoom, 0.5);
    }

    /**
     * Fits {@code wanted} px onto the screen at the anchor, above the info
     * lines, keeping clear of the hotbar (when {@code avoidHotbar}), the
     * effect icons and the boss bars. Returns {x, y, side} of the map.
     */
    static int[] place(Anchor anchor, int wanted, boolean avoidHotbar,
                       int screenW, int screenH, int infoHeight, int[] effects,
                       int bossBottom) {
        // This leaves MARGIN on both sides plus 2 px of frame on each side.
        int side = Math.min(wanted, screenW - MARGIN * 2 - 4);
        if (!anchor.top()) {
            side = Math.min(side, screenH - infoHeight - MARGIN * 2);
            // room beside the hotbar when the minimap sits low enough to meet it
            int avail = screenW / 2 - HOTBAR_HALF_WIDTH - MARGIN - 4 - anchor.dx();
            // A centered minimap, or one raised HOTBAR_HEIGHT or more, can't meet the hotbar.
            if (avoidHotbar && !anchor.centered() && anchor.dy() < HOTBAR_HEIGHT) {
                if (avail >= SMALLEST || anchor.dx() == MARGIN) {
                    side = Math.min(side, avail);
                }
            }
        }
        // SMALLEST wins over every fit, so on a very small screen the map can run past the edge.
        side = Math.max(SMALLEST, side);

        int x = x(anchor, side, screenW);
        // move below the effect icon rows the minimap would overlap
        int top = MARGIN;
        int right = x + side + 2;
        // Harmful effects fill the second icon row, so they are checked first to pick the lower
        // top. With 2 harmful icons on a 427 px screen, a right edge past 377 moves the top to 6 +
        // 52 = 58.
        if (right > screenW - EFFECT_WIDTH * effects[1]) top = MARGIN + EFFECT_ROW * 2;
        else if (right > screenW - EFFECT_WIDTH * effects[0]) top = MARGIN + EFFECT_ROW;
        // and below the boss bars when it overlaps them horizontally
        if (bossBottom > 0 && x + side + 2 > screenW / 2 - BOSS_BAR_HALF_WIDTH
                && x - 2 < screenW / 2 + BOSS_BAR_HALF_WIDTH) {
            top = Math.max(top, bossBottom + MARGIN);
        }

        int above = anchor.top() ? screenH - top
                - infoHeight - MARGIN - 4 : screenH - anchor.dy() - infoHeight - top;
        // The side is shrunk again to the height left under top. It can't go below SMALLEST.
        side = Math.max(SMALLEST, Math.min(side, above));
        int y = anchor.top() ? anchor.dy() : screenH - anchor.dy() - infoHeight - side;
        // The top limit is applied last, so it wins over the bottom margin when both can't be met.
        y = Math.max(top, Math.min(y, screenH - MARGIN - infoHeight - side));
        return new int[] { x(anchor, side, screenW), y, side };
    }

    /**
     * Horizontal position for the anchor, kept at least {@link #MARGIN} from
     * both screen edges.
     */
    private static int x(Anchor anchor, int side, int screenW) {
        int x = anchor.centered() ? (screenW - side) / 2
                : anchor.right() ? screenW - anchor.dx() - side : anchor.dx();
        // When side is wider than the screen minus both margins, the left margin wins.
        return Math.max(MARGIN, Math.min(x, screenW - MARGIN - side));
    }

    /**
     * The map rotation, in radians, for the given yaw when north isn't locked.
     */
    static float turn(float yaw) {
        double radians = Math.toRadians(yaw);
        // When Projection.sin() is positive, yaw 0 gives alpha π/2 and a turn of −π.
        double alpha = Math.atan2(Math.cos(radians) * Projection.sin(), -Math.sin(radians));
        return (float) (-Math.PI / 2 - alpha);
    }

    /**
     * The compass when the map turns: each letter goes where a ray from the
     * center, turned with the map, meets the map's edge.
     */
    private void turnedCompass(GuiGraphicsExtractor gui, Font font, int x, int y,
                                       int side, float text, boolean round, float turn) {
        String[] letters = { "N", "E", "S", "W" };
        int turns = Projection.facing().turns;
        float half = side / 2f;
        for (int i = 0; i < 4; i++) {
            int w = font.width(letters[i]) + 3;
            int h = 9;
            // The letters move one quarter turn per Projection.facing() turn before the map's own
            // turn is added.
            double angle = Math.floorMod(i - turns, 4) * Math.PI / 2 + turn;
            double dx = Math.sin(angle);
            double dy = -Math.cos(angle);
            // a round map's edge is at distance 1; a square's is reached by
            // dividing by the larger component
            double reach = round ? 1 : Math.max(Math.abs(dx), Math.abs(dy));
            // The ray is shortened by half the scaled box, so the box stays inside the map edge.
            float bx = (float) (x + half + dx / reach * (half - w * text / 2) - w * text / 2);
            float by = (float) (y + half + dy / reach * (half - h * text / 2) - h * text / 2);
            gui.pose().pushMatrix();
            gui.pose().translate(TextSize.snap(bx), TextSize.snap(by));
            gui.pose().scale(text);
            gui.fill(0, 0, w, h, 0xA0101418);
            ShownText.draw(gui, font, letters[i], 2, 1, i == 0 ? 0xFFFF6B6B : 0xFFFFFFFF, false);
            gui.pose().popMatrix();
        }
    }

    private void compass(GuiGraphicsExtractor gui, Font font, int x, int y, int side,
                                float text) {
        String[] letters = { "N", "E", "S", "W" };
        int turns = Projection.facing().turns;
        for (int i = 0; i < 4; i++) {
            int w = font.width(letters[i]) + 3;
            int h = 9;
            float bx;
            float by;
            // the letter is scaled from its top-left corner, so the position
            // is corrected to keep it against its edge
            switch (Math.floorMod(i - turns, 4)) {
                case 0 -> { bx = x + side / 2 - (w - 3) / 2 - 2 + w / 2f - w * text / 2; by = y; }
                case 1 -> { bx = x + side - 5 - (w - 3) / 2 - 2 + w - w * text; by = y + side / 2 - 5 + h / 2f - h * text / 2; }
                case 2 -> { bx = x + side / 2 - (w - 3) / 2 - 2 + w / 2f - w * text / 2; by = y + side - 10 + h - h * text; }
                // The west letter sits against the left edge, which scaling from the top-left
                // doesn't move. So unlike the others it needs no correction.
                default -> { bx = x + 5 - (w - 3) / 2 - 2; by = y + side / 2 - 5 + h / 2f - h * text / 2; }
            }
            gui.pose().pushMatrix();
            gui.pose().translate(TextSize.snap(bx), TextSize.snap(by));
            gui.pose().scale(text);
            gui.fill(0, 0, w, h, 0xA0101418);
            ShownText.draw(gui, font, letters[i], 2, 1, i == 0 ? 0xFFFF6B6B : 0xFFFFFFFF, false);
            gui.pose().popMatrix();
        }
    }
    private List<InfoLine> infoLines(Settings settings, Entity viewer, Minecraft mc) {
        List<InfoLine> out = new ArrayList<>();
        BlockPos pos = viewer.blockPosition();
        if (settings.coordinates) {
            out.add(new InfoLine(pos.getX() + ", " + pos.getY() + ", " + pos.getZ(),
                    INFO_COLOR));
        }
        if (settings.biome) {
            // A biome without a key adds no line.
            mc.level.getBiome(pos).unwrapKey().ifPresent(key -> out.add(
                    new InfoLine(Component.translatable(key.identifier()
                            .toLanguageKey("biome")).getString(), INFO_COLOR)));
        }
        if (settings.gameTime != Settings.GameTime.OFF) {
            out.add(new InfoLine(gameTime(settings.gameTime,
                    mc.level.getOverworldClockTime()),
                    mc.level.isDarkOutside() ? BED_TIME_COLOR : INFO_COLOR));
        }
        return out;
    }

    /**
     * A clock time as the minimap strip prints it. Day 1 starts 6 hours
     * before time 0, so time 0 reads 06:00 of day 1.
     */
    public static String gameTime(Settings.GameTime format, long ticks) {
        // floorDiv and floorMod keep negative times consistent. Ticks −7000 give day 0, 23:00, and
        // ticks 18000 give day 2, 00:00.
        long sinceMidnight = ticks + 6000;
        long day = Math.floorDiv(sinceMidnight, 24000) + 1;
        int inDay = Math.floorMod(sinceMidnight, 24000);
        int hour = inDay / 1000;
        // Each hour is 1000 ticks, so 500 ticks into an hour reads 30 minutes.
        int min = (inDay % 1000) * 60 / 1000;

        boolean h12 = format == Settings.GameTime.DAY_12H || format == Settings.GameTime.ONLY_12H;
        String hhmm = String.format(Locale.ROOT, "%02d:%02d",
                h12 && hour % 12 == 0 ? 12 : h12 ? hour % 12 : hour, min);
        if (h12) {
            hhmm = Component.translatable(hour < 12 ? "selvevel.minimap.time_am" : "selvevel.minimap.time_pm",
                    hhmm).getString();
        }

        boolean day2 = format == Settings.GameTime.DAY_24H || format == Settings.GameTime.DAY_12H;
        return day2
                ? Component.translatable("selvevel.minimap.day", day, hhmm).getString()
                : hhmm;
    }

    /** A boss bar was drawn at the given y this frame. */
    public static void bossBarDrawn(int bottom) {
        // Several bars keep the lowest bottom. The value is read and reset at the start of each
        // minimap frame.
        bossBarsBottom = Math.max(bossBarsBottom, bottom + BOSS_BAR_HEIGHT);
    }

    /** Effect icons are being drawn this frame. */
    public static void effectIconsDrawn() {
        effectIconsDrawn = true;
    }

    private record InfoLine(String text, int color) {}
}
