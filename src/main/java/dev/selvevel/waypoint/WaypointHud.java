package dev.selvevel.waypoint;

import dev.selvevel.MapSession;
import dev.selvevel.ServerRules;
import dev.selvevel.Settings;
import dev.selvevel.addon.HudHides;
import dev.selvevel.render.Pins;
import dev.selvevel.render.TextSize;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws nearby waypoints over their spots in the world: beams, a standing marker
 * and a caption with the distance and, depending on {@link Settings}, the name.
 *
 * Positions are projected from the camera through {@link WorldProjection}.
 */
public final class WaypointHud implements HudElement {
    /** How close to the crosshair a name has to be to read even when distant. */
    private static final float NAME_RADIUS = 40f;
    /** Within this distance a waypoint is named regardless of the crosshair. */
    private static final double NAME_DISTANCE = 48;

    private final WaypointBeams beams = new WaypointBeams();

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        Entity viewer = MapSession.viewer();
        if (viewer == null || mc.level == null) return;

        WaypointStore store = WaypointStore.get();
        if (store == null) return;
        // Reads the same settings as the cfg below; any one of these switches turns the whole
        // layer off for the frame.
        if (!Settings.get().waypointsInWorld
                || HudHides.worldWaypointsHidden()
                || mc.gui.hud.isHidden()
                || !ServerRules.minimapAllowed()) return;

        Vec3 eye = WorldProjection.camera();
        if (eye == null) return;

        float width = graphics.guiWidth();
        float height = graphics.guiHeight();
        float cx = width / 2f, cy = height / 2f;
        Font font = mc.font;

        String dimension = mc.level.dimension().identifier().toString();
        List<Waypoint> shown = store.shownIn(dimension, store.in(dimension));

        Settings cfg = Settings.get();
        // Marker size, caption size and opacity of the in-world markers.
        float scale = Pins.scale(cfg.waypointWorldSize);
        float t = TextSize.scale(cfg.waypointWorldTextSize);
        // The opacity setting is a percentage, so 50 becomes an alpha of 0.5 for both beams and
        // markers.
        float alpha = Settings.snapOpacity(cfg.waypointWorldOpacity) / 100f;
        // Far enough past the edge that not even the caption is still in view, and
        // scaled up with the marker so a large one is never cut off while showing.
        float margin = 28f * Math.max(1f, scale);

        Settings.Beams beams = cfg.waypointBeams;
        if (beams != Settings.Beams.OFF) {
            this.beams.begin(mc.level, eye, width, height, 0f, alpha);
            // end() runs in finally, so a failure while adding or drawing still closes the batch
            // opened by begin().
            try {
                for (Waypoint wp : shown) {
                    if (WaypointBeams.has(wp, beams)
                            && store.shownOn(wp, Waypoint.Surface.WORLD)
                            && WaypointStore.inWorld(wp)
                            && WaypointStore.isNear(wp, viewer)) this.beams.add(wp);
                }
                // Beams are drawn before the marker loop, so markers and captions paint over them.
                this.beams.draw(graphics);
            } finally {
                this.beams.end();
            }
        }

        for (Waypoint wp : shown) {
            if (!store.shownOn(wp, Waypoint.Surface.WORLD)) continue;
            if (!WaypointStore.inWorld(wp)) continue;
            // Near ones only — a marker across the whole map would swamp the view.
            if (!WaypointStore.isNear(wp, viewer)) continue;

            // Offset from the eye to the top centre of the waypoint's block.
            double dx = wp.x + 0.5 - eye.x, dy = wp.y + 1 - eye.y, dz = wp.z + 0.5 - eye.z;
            float[] at = WorldProjection.project(wp.x + 0.5, wp.y + 1, wp.z + 0.5, width, height);
            if (at == null) continue; // no screen position
            float sx = at[0], sy = at[1];

            // Measured from the camera eye, not the viewer's feet.
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            Settings.WaypointLabels labels = Settings.get().waypointLabels;
            String label = null;
            if (labels != Settings.WaypointLabels.NONE) {
                label = Math.round(dist) + " m";
                // Screen distance in GUI units from the crosshair at the centre.
                boolean nearCenter = Math.hypot(sx - cx, sy - cy) < NAME_RADIUS;
                // && binds tighter than ||, so AUTO names a waypoint only near the crosshair or
                // within NAME_DISTANCE.
                boolean named = labels == Settings.WaypointLabels.ALWAYS
                        || labels == Settings.WaypointLabels.AUTO && (nearCenter || dist < NAME_DISTANCE);
                if (named) label = wp.shownName() + " · " + label;
            }
            int w = label == null ? 0 : font.width(label);
            // How far off screen the marker and its caption may sit before the
            // waypoint is skipped.
            float reach = Math.max(margin, (w / 2f + 2) * t);
            // The caption hangs below the point, so a point above the top edge may still show it.
            // With scale 1 and t 1, 3 + 10 = 13, and the margin of 28 wins.
            float drop = Math.max(margin, 3f * scale + 10f * t);
            if (sx < -reach || sy < -drop || sx > width + reach || sy > height + margin) continue;

            graphics.pose().pushMatrix();
            graphics.pose().translate(sx, sy);
            try {
                Pins.standing(graphics, wp, 0, 0, 15, scale, alpha);
                // continue still runs the finally below, so the pushed matrix is always popped.
                if (label == null) continue;
                // Caption centred below the marker, at the caption's text scale.
                graphics.pose().translate(-w * t / 2f, t + 3f * scale);
                graphics.pose().scale(t);
                // The backdrop's alpha byte follows the opacity. At alpha 0.5 it is 64, giving
                // 0x40000000.
                graphics.fill(-2, -1, w + 2, 9, Math.round(128 * alpha) << 24);
                int textAlpha = Pins.alpha(alpha) << 24;
                graphics.text(font, label, 0, 0, textAlpha | 0xFFFFFF, false);
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }
}
