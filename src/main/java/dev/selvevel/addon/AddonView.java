package dev.selvevel.addon;

import dev.selvevel.Selvevel;
import dev.selvevel.MapScreen;
import dev.selvevel.MapSession;
import dev.selvevel.Projection;
import dev.selvevel.ServerRules;
import dev.selvevel.Settings;
import dev.selvevel.api.DimensionId;
import dev.selvevel.api.MapView;
import dev.selvevel.api.ScreenPos;
import dev.selvevel.api.ViewPlace;
import dev.selvevel.api.WorldPos;
import dev.selvevel.render.AddonOverlay;
import dev.selvevel.render.GuiStacks;
import dev.selvevel.render.MapViewport;
import dev.selvevel.render.Markers;
import dev.selvevel.render.Radar;
import dev.selvevel.waypoint.WaypointOverlay;
import dev.selvevel.waypoint.WaypointStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A map view an addon draws where it likes, with its own viewport and overlay.
 */
public final class AddonView implements MapView {

    /** Every view open. */
    private static final List<AddonView> OPEN = new ArrayList<>();

    /** The viewports of views let go of, closed at the next frame. */
    private static final List<MapViewport> RETIRING = new ArrayList<>();

    /** Counts frames, for the per-frame draw limits. */
    private static long frame;

    /** The frame {@link #drawn} was counted in. */
    private static long drawnFrame = -1L;

    /**
     * How many addon views have drawn in drawnFrame, across all addons.
     */
    private static int drawn;

    /** Whether a view is drawing now, to refuse drawing another inside it. */
    private static boolean drawing;

    /** Whether the too-many-views warning was logged. */
    private static boolean overSaid;

    /** Whether the same-view-twice warning was logged. */
    private static boolean twiceSaid;

    /** How far a screen point may be either way, in GUI pixels. */
    private static final double MAX_SCREEN = 16384.0;

    /** The last view drawn, for tests. */
    public static MapViewport.@Nullable View lastDrawn;

    /** Drawn inside the viewport's draw, for tests. */
    public static @Nullable Consumer<GuiGraphicsExtractor> insideDrawForTests;

    private final Addon owner;

    private final Set<Part> parts;

    /** What is drawn, read off {@code parts} once. */
    private final boolean player;

    private final boolean waypoints;

    private final boolean radar;

    /** Made at the first draw, let go when the view closes or the world changes. */
    private @Nullable AddonOverlay addons;

    /** Made at the first draw, let go when the view closes or the world changes. */
    private @Nullable MapViewport viewport;

    private boolean isOpen;

    /** The frame this view last drew in. */
    private long drawnIn = -1L;

    private AddonView(final Addon owner, final Set<Part> parts, final boolean isOpen) {
        this.owner = owner;
        // A copy, so the caller's set changing later does not change the view.
        final EnumSet<Part> copy = EnumSet.noneOf(Part.class);
        copy.addAll(parts);
        this.parts = Collections.unmodifiableSet(copy);
        this.player = copy.contains(Part.PLAYER);
        this.waypoints = copy.contains(Part.WAYPOINTS);
        this.radar = copy.contains(Part.RADAR);
        this.isOpen = isOpen;
        // A closed view never enters OPEN, so letGoOfMemory() and openCount() never see it.
        if (isOpen) {
            OPEN.add(this);
        }
    }

    /** A view the API opens. */
    static AddonView opened(final Addon owner, final Set<Part> parts) {
        return new AddonView(owner, parts, true);
    }

    /** A view handed back already closed, to a mod that has failed. */
    static AddonView closed(final Addon owner, final Set<Part> parts) {
        return new AddonView(owner, parts, false);
    }

    /** A new frame: count it, and close the viewports let go of. */
    public static void frame() {
        // Viewports handed over by letGo() during the last frame are closed here, at the start of
        // the next one.
        frame++;
        if (RETIRING.isEmpty()) {
            return;
        }
        for (final MapViewport viewport : RETIRING) {
            viewport.close();
        }
        RETIRING.clear();
    }

    /** Let go of the open views' viewports and overlays. */
    public static void letGoOfMemory() {
        // The views stay open; the next render() makes a new viewport and overlay for each.
        for (final AddonView view : OPEN) {
            view.letGo();
        }
    }

    /** How many views are open. */
    public static int openCount() {
        return OPEN.size();
    }

    /** How many viewports wait to be closed at the next frame. */
    public static int retiringCount() {
        return RETIRING.size();
    }

    /** The view's own viewport, for tests. */
    public @Nullable MapViewport viewportForTests() {
        return this.viewport;
    }

    /** The view's own overlay, for tests. */
    public @Nullable AddonOverlay overlayForTests() {
        return this.addons;
    }

    /** Whether the view holds a viewport or an overlay. */
    public boolean holdsMemory() {
        return this.viewport != null || this.addons != null;
    }

    @Override
    public Set<Part> parts() {
        Addon.checkThread();
        return this.parts;
    }

    @Override
    public boolean render(final Object graphics, final ViewPlace place, final float partialTick) {
        Addon.checkThread();
        Objects.requireNonNull(graphics, "graphics");
        Objects.requireNonNull(place, "place");
        // The game's graphics type is checked at run time because the API takes a plain Object.
        if (!(graphics instanceof GuiGraphicsExtractor g)) {
            throw new IllegalArgumentException("render() takes the graphics object the game hands a screen's drawing ("
                    + GuiGraphicsExtractor.class.getName() + " on this version), not "
                    + graphics.getClass().getName());
        }
        // The nested-draw check comes before the isOpen check, so a nested call throws even on a
        // closed view.
        if (drawing) {
            throw new IllegalStateException("render() was called while a map view was drawing");
        }
        // The partial tick held to [0, 1]; NaN becomes 0.
        final float a = (partialTick >= 0.0F && partialTick <= 1.0F)
                ? partialTick
                : (partialTick > 1.0F ? 1.0F : 0.0F);
        if (!this.isOpen) {
            return false;
        }
        final Minecraft mc = Minecraft.getInstance();
        final MapSession session = MapSession.get();
        final Entity viewer = MapSession.viewer();
        if (session == null || viewer == null
                || mc.level == null || mc.player == null
                || !session.isFor(mc.level)
                || !ServerRules.minimapAllowed()) {
            // No map for the current world, or the server does not allow one.
            return false;
        }
        // drawnIn is set only once a draw has counted, so a draw refused by the limit below does
        // not mark the view as drawn.
        if (this.drawnIn == frame) {
            // A view draws once a frame.
            if (!twiceSaid) {
                twiceSaid = true;
                Selvevel.LOGGER.warn("Selvevel addon {} drew the same map view twice in a frame; "
                        + "the second draw is left out: a view draws once a frame, "
                        + "so two places take two views", this.owner.id());
            }
            return false;
        }
        // The shared count starts again at the first render() of each new frame.
        if (this.drawnFrame != frame) {
            this.drawnFrame = frame;
            this.drawn = 0;
        }
        // The limit is shared by every addon's views, so the third view drawn in a frame returns
        // false. Each warning is logged once per game.
        if (this.drawn >= 2) {
            // At most two addon views are drawn a frame.
            if (!overSaid) {
                overSaid = true;
                Selvevel.LOGGER.warn("Selvevel addon {} drew a map view after addons' views had been drawn {} times this frame, "
                        + "the most a frame draws; it and any more this frame are left out",
                        this.owner.id(), 2);
            }
            return false;
        }
        this.drawn++;
        this.drawnIn = frame;

        final int left = Math.max(place.x(), 0);
        final int top = Math.max(place.y(), 0);
        final int right = Math.min(place.x() + place.width(), g.guiWidth());
        final int bottom = Math.min(place.y() + place.height(), g.guiHeight());
        // An off-screen place still counts toward both the view's once-a-frame rule and the limit
        // of 2.
        if (right <= left || bottom <= top) {
            // The place is off the screen: nothing to draw.
            return true;
        }

        // The rectangle cut to the screen is centred on the map point it shows within the whole place.
        final double zoom = zoomFor(session, place);
        // For example, a place at x -100 with width 400 on a 300-pixel-wide screen is cut to
        // 0..300. The cut rectangle's centre is at 150 and the place's centre at 100, so at zoom 2
        // the centre moves 25 map units along u.
        final double centerU = Projection.u(place.centerX(), place.centerZ()) + ((left + right) / 2.0 - (place.x() + place.width() / 2.0)) / zoom;
        final double centerV = Projection.v(place.centerX(), place.centerY(), place.centerZ()) + ((top + bottom) / 2.0 - (place.y() + place.height() / 2.0)) / zoom;
        final MapViewport.View view = new MapViewport.View(
                left, top, right - left, bottom - top, centerU, centerV, zoom, Integer.MIN_VALUE);

        AddonView.lastDrawn = view;

        // These are made lazily; letGo() sets both to null, and the next draw makes them again.
        if (this.viewport == null) {
            this.viewport = new MapViewport();
        }
        if (this.addons == null) {
            this.addons = new AddonOverlay();
        }
        final MapViewport viewport = this.viewport;
        final AddonOverlay addons = this.addons;
        final Settings settings = Settings.get();
        final String dimension = mc.level.dimension().identifier().toString();
        final Consumer<GuiGraphicsExtractor> inside = insideDrawForTests;
        // drawing is set just before the try, so the finally clears it even if GuiStacks.leave
        // throws.
        drawing = true;
        GuiStacks.enter(g);
        try {
            g.enableScissor(left, top, right, bottom);
            viewport.draw(g, session.map(), view, MapScreen.overlayBits(session),
                    settings.claims != Settings.ClaimsShown.OFF, inside == null ? null : () -> inside.accept(g));
            // The overlay is only asked for a dimension when some addon overlay content exists.
            final DimensionId addonDimension = AddonOverlay.any() ? addons.dimension(dimension) : null;
            if (addonDimension != null) {
                // The lines under the marks.
                addons.drawLines(g, view, addonDimension, true);
            }
            // The blips are collected once and drawn in two passes, before and after the
            // waypoints.
            final List<Radar.Blip> blips = this.radar && ServerRules.radarAllowed() && settings.radarOnMap
                    ? Radar.collect(view, a, true)
                    : List.of();
            Radar.draw(g, view, blips, true, false);
            if (addonDimension != null) {
                addons.drawMarkers(g, view, addonDimension, true);
            }
            final WaypointStore store = this.waypoints && settings.waypointsOnMap
                    ? WaypointStore.get() : null;
            if (store != null) {
                WaypointOverlay.draw(g, view, WaypointOverlay.layout(
                        view, store.shownIn(dimension), true), true, null);
            }
            // The second radar pass goes over the waypoints.
            Radar.draw(g, view, blips, true, true);
            if (this.player) {
                final Vec3 pos = viewer.getPosition(a);
                final float scale = 6.0F * settings.arrowScale();
                Markers.player(g,
                        view.screenX(Projection.u(pos.x, pos.z)),
                        view.screenY(Projection.v(pos.x, pos.y, pos.z)),
                        Markers.onMap(viewer.getViewYRot(a)), scale);
            }
            return true;
        } finally {
            try {
                GuiStacks.leave(g);
            } finally {
                drawing = false;
            }
        }
    }

    /** The place's zoom, held between the map screen's smallest and 16. */
    private static double zoomFor(final @Nullable MapSession session, final ViewPlace place) {
        final boolean overviews = session != null && session.map().hasOverviews();
        // For example, a zoom of 40 becomes 16, and a zoom below the map screen's smallest becomes
        // that smallest.
        return Math.max(MapScreen.minZoom(overviews), Math.min(16.0, place.zoom()));
    }

    @Override
    public double zoom(final ViewPlace place) {
        Addon.checkThread();
        Objects.requireNonNull(place, "place");
        return zoomFor(MapSession.get(), place);
    }

    @Override
    public ScreenPos project(final ViewPlace place, final double x, final double y, final double z) {
        Addon.checkThread();
        Objects.requireNonNull(place, "place");
        checkPlace(x, y, z);

        final double zoom = zoomFor(MapSession.get(), place);
        // This is the inverse of worldAt: the offset from the place's centre in map units, times
        // zoom, added to the place's screen centre.
        final double u = Projection.u(x, z) - Projection.u(place.centerX(), place.centerZ());
        final double v = Projection.v(x, y, z) - Projection.v(place.centerX(), place.centerY(), place.centerZ());
        return new ScreenPos(
                place.x() + place.width() / 2.0 + u * zoom,
                place.y() + place.height() / 2.0 + v * zoom);
    }

    @Override
    public WorldPos worldAt(final ViewPlace place, final double screenX, final double screenY, final double y) {
        Addon.checkThread();
        Objects.requireNonNull(place, "place");
        // The test is written negated so that NaN fails as well; the same holds for the y check
        // below and for checkPlace.
        if (!(Math.abs(screenX) <= MAX_SCREEN && Math.abs(screenY) <= MAX_SCREEN)) {
            throw new IllegalArgumentException("A point on the screen is from -16384 to 16384 GUI pixels either way,"
                    + " as far as a view's rectangle reaches; not " + screenX + ", " + screenY);
        }
        if (!(Math.abs(y) <= 2E07)) {
            throw new IllegalArgumentException("A place on the map has y from -20000000 to 20000000,"
                    + " where the game stops a player; y is " + y);
        }

        final double zoom = zoomFor(MapSession.get(), place);
        final double u = Projection.u(place.centerX(), place.centerZ()) + (screenX - (place.x() + place.width() / 2.0)) / zoom;
        final double v = Projection.v(place.centerX(), place.centerY(), place.centerZ()) + (screenY - (place.y() + place.height() / 2.0)) / zoom;
        // Projection.v depends on y, so a screen point alone matches many places; the given y
        // picks the one returned.
        final double turnedZ = Projection.zAt(v, y);
        return new WorldPos(Projection.facing().worldX(u, turnedZ), y, Projection.facing().worldZ(u, turnedZ));
    }

    /** Refuse a place beyond where the game stops a player. */
    private static void checkPlace(final double x, final double y, final double z) {
        if (!(Math.abs(x) <= 3E07 && Math.abs(z) <= 3E07)) {
            throw new IllegalArgumentException("A place on the map has x and z from -30000000 to 30000000,"
                    + " where the game stops a player; x is " + x + " and z is " + z);
        }
        if (!(Math.abs(y) <= 2E07)) {
            throw new IllegalArgumentException("A place on the map has y from -20000000 to 20000000,"
                    + " where the game stops a player; y is " + y);
        }
    }

    @Override
    public void close() {
        Addon.checkThread();
        if (release()) {
            this.owner.forget(this);
        }
    }

    @Override
    public boolean isOpen() {
        Addon.checkThread();
        return this.isOpen;
    }

    /** Close the view and let go of what it holds. True when it was open. */
    boolean release() {
        if (!this.isOpen) {
            return false;
        }
        this.isOpen = false;
        OPEN.remove(this);
        // The viewport is not closed here but in the next frame(); the overlay is only dropped.
        letGo();
        return true;
    }

    /** Hand the viewport to {@link #RETIRING}, to be closed at the next frame, and drop the overlay. */
    private void letGo() {
        if (this.viewport != null) {
            RETIRING.add(this.viewport);
            this.viewport = null;
        }
        this.addons = null;
    }

    @Override
    public String toString() {
        return "Map view of " + this.owner.id() + " " + this.parts + (this.isOpen ? "" : " (closed)");
    }
}
