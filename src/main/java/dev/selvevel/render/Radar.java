package dev.selvevel.render;

import com.google.common.collect.Iterables;

import dev.selvevel.Selvevel;
import dev.selvevel.MapSession;
import dev.selvevel.Projection;
import dev.selvevel.RadarCategories;
import dev.selvevel.Settings;
import dev.selvevel.TrackedPlayers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.jspecify.annotations.Nullable;

/**
 * Entity radar: blips for entities near the viewer, shown on the minimap and on the fullscreen map, plus the hover
 * line for a blip.
 *
 * <p>
 * Which entities show, how far up or down, at what icon scale and with which name tags comes from
 * {@link RadarCategories}. Draw styles ({@link Settings.RadarStyle}): framed icons, plain dots, or pixel heads. With
 * {@link Settings#radarHeightArrows} a caret marks blips well above or below the viewer.
 */
public final class Radar {
    /** The kinds of blip, in draw order (later kinds are drawn above earlier ones). */
    public enum Kind {
        /**
         * Colors are opaque ARGB, and withAlpha scales their alpha down.
         */
        ITEM(0xFF55FFFF), PASSIVE(0xFF62D96B), NEUTRAL(0xFFF2C14E), HOSTILE(0xFFEF4B4B), PLAYER(0xFFFFFFFF);

        final int color;

        Kind(int color) {
            this.color = color;
        }
    }

    /**
     * One blip, refreshed every frame. {@link #x}/{@link #y} is where it is drawn in the view; {@link #dy} is its
     * height relative to the viewer.
     */
    public record Blip(Entity entity, Kind kind, float x, float y, double dy, float size, boolean named) {}

    /** One picture in the dropped-item layout: its blip and stack, or a null stack for a pile drawn as a single dot. */
    public record ItemPicture(Blip blip, @Nullable ItemStack stack, float x, float y, float size) {}

    /**
     * Dropped items grouped by one on-screen square of {@code 2 * size}. Squares are counted from the projection's
     * origin, so they stay put while panning. A pile keeps up to four distinct items, ordered by item id.
     */
    private static final class Pile {
        /** The square's coordinates in the square grid. */
        long squareX;

        long squareY;

        /** Sums of the members' positions, for the centroid. */
        float x, y;

        int count;

        /** Up to four distinct items in the square, by item id; the first blip seen of each item is kept. */
        final List<Blip> kinds = new ArrayList<>(4);

        void add(Blip blip, ItemStack stack) {
            x += blip.x();
            y += blip.y();
            count++;
            Item item = stack.getItem();
            // Keep the kinds sorted by item id, dropping anything past the limit.
            for (int i = 0; i < kinds.size(); i++) {
                // Only blips from ItemEntity with a non-empty stack are ever added, so this cast
                // holds.
                Item other = ((ItemEntity) kinds.get(i).entity()).getItem().getItem();
                if (other == item) return; // Already represented.
                if (Item.getId(item) < Item.getId(other)) {
                    kinds.add(i, blip);
                    // This is the int overload, so it removes the fifth entry by index, which is
                    // the highest item id.
                    if (kinds.size() > PILE_KINDS) kinds.remove(PILE_KINDS);
                    return;
                }
            }
            // An item whose id is above all four kept kinds is dropped, but it still counts toward
            // the centroid and count.
            if (kinds.size() < PILE_KINDS) kinds.add(blip);
        }
    }

    /** Item picture size as a multiple of the item blip size. */
    private static final float ITEM_PICTURE = 4f;

    /** Item pictures drawn per frame; piles past this budget are drawn as a single dot. */
    private static final int MAX_ITEM_PICTURES = 64;

    /** Distinct items shown per pile, in a grid of two columns. */
    private static final int PILE_KINDS = 4;

    /** Height difference beyond which a blip gets a caret. */
    private static final double CARET_HEIGHT = 3.0;

    /** Entity types shown as passive even when they are not Mobs. */
    public static final TagKey<EntityType<?>> RADAR_SHOWN = TagKey.create(Registries.ENTITY_TYPE, Selvevel.id("radar_shown"));

    private Radar() {
    }

    /** The blip kind of {@code entity}, or null if it should not be shown at all. */
    public static @Nullable Kind kind(Entity entity) {
        // Order matters: an entity that is both NeutralMob and Enemy shows as neutral. The tag
        // only adds passive blips for entities not already matched.
        if (entity instanceof AbstractClientPlayer) return Kind.PLAYER;
        if (entity instanceof ItemEntity) return Kind.ITEM;
        if (entity instanceof NeutralMob) return Kind.NEUTRAL;
        if (entity instanceof Enemy) return Kind.HOSTILE;
        if (entity instanceof Mob || entity.getType().builtInRegistryHolder().is(RADAR_SHOWN)) return Kind.PASSIVE;
        return null;
    }

    /**
     * Whether {@code entity} is hidden from {@code self}: invisible to them, or sneaking while not on their team and
     * not a tracked player.
     */
    public static boolean hidden(Entity entity, Player self) {
        if (entity.isInvisibleTo(self)) return true;
        if (!entity.isShiftKeyDown()) return false;
        PlayerTeam team = entity.getTeam();
        // A sneaking entity with no team stays hidden even when self has no team either. Tracked
        // players are never hidden by sneaking.
        return (team == null || team != self.getTeam()) && !TrackedPlayers.tracks(entity);
    }

    /**
     * Blips to draw this frame, sorted by kind. {@code fullscreen} selects the fullscreen sizes and name tag rules.
     */
    public static List<Blip> collect(MapViewport.View view, float partialTick, boolean fullscreen) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer self = mc.player;
        Entity viewer = MapSession.viewer();
        List<Blip> blips = new ArrayList<>();
        if (level == null || self == null || viewer == null) return blips;
        double selfY = viewer.getPosition(partialTick).y;
        Settings settings = Settings.get();
        float margin = 12f; // Off-view tolerance
        // Holding the player-list key shows names on the minimap.
        boolean listing = !fullscreen && mc.options.keyPlayerList.isDown();
        // Tracked players outside the loaded entities are included too.
        for (Entity entity : Iterables.concat(level.entitiesForRendering(), TrackedPlayers.unloaded(level))) {
            if (entity == self || entity == viewer || !entity.isAlive() || hidden(entity, self)) continue;
            Kind kind = kind(entity);
            if (kind == null) continue;
            RadarCategories.Entry category = RadarCategories.of(entity, kind);
            if (!category.shown()) continue;
            Vec3 pos = entity.getPosition(partialTick);
            // Skip blips too far above or below, unless the player is tracked.
            if (Math.abs(pos.y - selfY) > category.reach() && !TrackedPlayers.tracks(entity)) continue;
            double u = Projection.u(pos.x, pos.z);
            double v = Projection.v(pos.x, pos.y, pos.z);
            float x = view.screenX(u, v);
            float y = view.screenY(u, v);
            // The 12-unit margin keeps blips just outside the view, so icons that straddle the
            // edge are still drawn and clipped by the scissor.
            if (x < view.x() - margin || y < view.y() - margin || x > view.x() + view.width() + margin || y > view.y() + view.height() + margin)
                continue;
            // A category icon scale of 0 falls back to the setting.
            int percent = category.iconScale() == 0 ? settings.radarIconScale : category.iconScale();
            // Categories without a name setting of their own never show tags.
            Settings.NameTags names = category.hasNames() ? category.names() : Settings.NameTags.NEVER;
            // While the list key is held, any category with its own name setting shows tags on the
            // minimap, even one set to NEVER.
            boolean named = names == Settings.NameTags.ALWAYS
                    || names == Settings.NameTags.FULLSCREEN && fullscreen
                    || listing && category.hasNames();
            blips.add(new Blip(entity, kind, x, y, pos.y - selfY, size(kind, percent / 100f, view.zoom(), fullscreen), named));
        }
        // List.sort is stable, so blips of the same kind keep their iteration order. Items,
        // ordinal 0, always come first, and itemDots and itemPictures rely on that to stop at the
        // first non-item.
        blips.sort(Comparator.comparingInt(blip -> blip.kind().ordinal()));
        return blips;
    }

    /**
     * Draw size of {@code kind} at the given scale fraction and map zoom. The minimap uses fixed sizes; the fullscreen
     * map grows blips with zoom, within limits per kind.
     */
    private static float size(Kind kind, float scale, double zoom, boolean fullscreen) {
        // On the fullscreen map, items scale with zoom between 2 and 4, players with 3 * zoom
        // between 8 and 16, and others with 2.2 * zoom between 4 and 9. For example, zoom 4 gives
        // a player size of 12 before scaling.
        if (kind == Kind.ITEM) return scale * (fullscreen ? (float) Math.max(2, Math.min(ITEM_PICTURE, zoom)) : 2f);
        if (kind == Kind.PLAYER) return scale * (fullscreen ? (float) Math.max(8, Math.min(16, zoom * 3)) : 7f);
        return scale * (fullscreen ? (float) Math.max(4, Math.min(9, zoom * 2.2)) : 4f);
    }

    /** Draw {@code blips} into the view. {@code players} draws only the player blips, otherwise everything else;
     * {@code fullscreen} draws names at full size instead of the minimap text size. */
    public static void draw(GuiGraphicsExtractor graphics, MapViewport.View view, List<Blip> blips, boolean fullscreen, boolean players) {
        graphics.enableScissor(view.x(), view.y(), view.x() + view.width(), view.y() + view.height());
        // Player blips draw directly; everything else is batched.
        IconBatch icons = players ? IconBatch.direct(graphics) : IconBatch.batched(graphics);
        Settings settings = Settings.get();
        List<Blip> named = null;
        // Round views keep blips and names inside the circle.
        Circle circle = view.round() ? Circle.in(view) : null;
        // Minimap text follows the text size setting.
        float text = fullscreen ? 1f : TextSize.scale(settings.minimapTextSize);
        // On round views each icon is first measured and skipped unless it fits in the circle.
        IconBatch measure = circle == null ? null : IconBatch.measuring(graphics);
        if (!players) {
            // Items are drawn before the loop below, so they sit under every other kind.
            List<ItemPicture> pictures = itemPictures(view, blips, fullscreen);
            if (pictures == null) {
                itemDots(icons, blips, circle);
            } else {
                itemPictures(icons, pictures, circle);
            }
        }
        for (Blip blip : blips) {
            if (blip.kind() == Kind.ITEM || (blip.kind() == Kind.PLAYER) != players) continue;
            int alpha = alphaFor(blip.dy());
            // The measuring batch is cleared for each blip, so inside() tests only this blip's
            // icon, including its caret and sparkle.
            if (measure != null) {
                measure.clear();
                icon(measure, blip, alpha, settings);
                if (!measure.inside(circle)) continue;
            }
            icon(icons, blip, alpha, settings);
            // Non-player names must fit inside a round view and are drawn after the batch.
            if (blip.named() && (players || circle == null || nameInside(circle, blip, text)))
                if (players) {
                    nameTag(graphics, blip, alpha, text);
                } else {
                    if (named == null) named = new ArrayList<>();
                    named.add(blip);
                }
            // Names taken out of batched drawing are drawn after icons.draw() below.
            icons.endIcon();
        }
        icons.draw();
        // Drawn after the batch so the names sit above the icons.
        if (named != null) {
            for (Blip blip : named) {
                nameTag(graphics, blip, alphaFor(blip.dy()), text);
            }
        }
        if (measure != null) measure.draw();
        graphics.disableScissor();
    }

    /**
     * Item blips as plain square dots: a black border pass, then a colored pass. On a round view, dots not fully
     * inside the circle are skipped.
     */
    private static void itemDots(IconBatch icons, List<Blip> blips, @Nullable Circle circle) {
        // All black borders go down in the first pass, so no border drawn later covers a
        // neighbouring dot's fill.
        for (int pass = 0; pass < 2; pass++) {
            for (Blip blip : blips) {
                // Items sort first, so the first non-item ends the item run.
                if (blip.kind() != Kind.ITEM) break;
                int alpha = alphaFor(blip.dy());
                int d = Math.max(1, Math.round(blip.size()));
                float x0 = blip.x() - d / 2f;
                float y0 = blip.y() - d / 2f;
                // All four corners of the bordered square must lie inside the circle.
                if (circle != null
                        && (!circle.contains(x0 - 1, y0 - 1) || !circle.contains(x0 + d + 1, y0 - 1) || !circle.contains(x0 - 1, y0 + d + 1)
                                || !circle.contains(x0 + d + 1, y0 + d + 1)))
                    continue;
                if (pass == 0) {
                    icons.fill(x0 - 1, y0 - 1, x0 + d + 1, y0 + d + 1, withAlpha(0xFF000000, alpha));
                } else {
                    icons.fill(x0, y0, x0 + d, y0 + d, withAlpha(blip.kind().color, alpha));
                }
            }
        }
        icons.endIcon();
    }

    /**
     * Lays dropped items out as item pictures, or returns null when there are no item blips or pictures are off
     * (setting disabled, dot style on fullscreen, or the player-list key not held on the minimap).
     *
     * <p>
     * Items are grouped into on-screen squares; each square shows up to four distinct items in a grid around the
     * members' centroid. Once {@link #MAX_ITEM_PICTURES} pictures are placed, further piles get a single dot.
     */
    public static @Nullable List<ItemPicture> itemPictures(MapViewport.View view, List<Blip> blips, boolean fullscreen) {
        // Blips are sorted by kind, so items come first.
        if (blips.isEmpty() || blips.get(0).kind() != Kind.ITEM) return null;
        // The minimap shows pictures only while the player-list key is held; fullscreen shows them
        // unless the style is DOTS.
        if (!Settings.get().radarItemPictures
                || (fullscreen ? Settings.get().radarStyle == Settings.RadarStyle.DOTS
                : !Minecraft.getInstance().options.keyPlayerList.isDown())) return null;
        Map<Long, Pile> piles = new LinkedHashMap<>();
        float size = 0;
        for (Blip blip : blips) {
            if (blip.kind() != Kind.ITEM) break;
            if (!(blip.entity() instanceof ItemEntity dropped)) continue;
            ItemStack stack = dropped.getItem();
            if (stack.isEmpty()) continue;
            // This is overwritten by each item blip, so every square in the grid uses the size of
            // the last item blip. The floor is 8 units.
            size = Math.max(8, blip.size() * ITEM_PICTURE);
            // Squares are measured from the projection, so panning doesn't move them.
            double px = Projection.u(dropped.getX(), dropped.getZ()) * view.zoom();
            double py = Projection.v(dropped.getX(), dropped.getY(), dropped.getZ()) * view.zoom();
            long squareX = (long) Math.floor(px / (size * 2));
            long squareY = (long) Math.floor(py / (size * 2));
            // The mask keeps a negative squareY from overwriting squareX in the high half; for
            // example, squareX = 1 and squareY = -1 give the key 0x00000001_FFFFFFFF. Only the low
            // 32 bits of squareX survive the shift.
            Pile pile = piles.computeIfAbsent(squareX << 32 | squareY & 0xFFFFFFFFL, key -> new Pile());
            pile.squareX = squareX;
            pile.squareY = squareY;
            pile.add(blip, stack);
        }
        // Center each grid on the centroid, kept inside its square.
        List<ItemPicture> pictures = new ArrayList<>();
        int drawn = 0;
        for (Pile pile : piles.values()) {
            int kinds = pile.kinds.size();
            int columns = Math.min(2, kinds);
            int rows = (kinds + 1) / 2;
            // This reverses px = u * zoom to get the square's top-left corner in projection units.
            float left = view.screenX(pile.squareX * (size * 2d) / view.zoom());
            float top = view.screenY(pile.squareY * (size * 2d) / view.zoom());
            // This clamps the grid's center so the grid stays inside its 2 * size square. With two
            // columns the bounds meet at left + size, so a two-wide grid always sits at the
            // square's horizontal center.
            float cx = Math.max(left + columns * size / 2, Math.min(left + size * 2 - columns * size / 2, pile.x / pile.count));
            float cy = Math.max(top + rows * size / 2, Math.min(top + size * 2 - rows * size / 2, pile.y / pile.count));
            // With the squares not aligned to the view, the unclamped centroid is used.
            if (view.turn() != 0) { // The squares don't line up with a turned view.
                cx = pile.x / pile.count;
                cy = pile.y / pile.count;
            }
            // This continues rather than breaks, so a smaller pile later on can still get pictures
            // after a larger one fell back to a dot.
            if (drawn + kinds > MAX_ITEM_PICTURES) {
                // Over budget: one dot for the whole pile.
                pictures.add(new ItemPicture(pile.kinds.get(0), null, cx, cy, pile.kinds.get(0).size()));
                continue;
            }
            drawn += kinds;
            for (int i = 0; i < kinds; i++) {
                Blip blip = pile.kinds.get(i);
                // The last row may be short. With three kinds there are two rows: row 0 holds 2
                // and row 1 holds 1, so inRow is 1 and the third picture is centered under the
                // pair.
                int inRow = i / 2 == rows - 1 ? kinds - 2 * (rows - 1) : columns;
                // Picture x/y is the top-left corner, not the center. With two columns the offsets
                // are -size and 0, so the grid spans cx - size to cx + size.
                float x = cx + (i % 2 - inRow / 2f) * size;
                float y = cy + (i / 2 - rows / 2f) * size;
                pictures.add(new ItemPicture(blip, ((ItemEntity) blip.entity()).getItem(), x, y, size));
            }
        }
        return pictures;
    }

    /**
     * Draws the {@link #itemPictures} layout: item pictures, and over-budget piles as dots. On a round view, anything
     * not fully inside the circle is skipped.
     */
    private static void itemPictures(IconBatch icons, List<ItemPicture> pictures, @Nullable Circle circle) {
        // Item pictures draw only in pass 0. Pile dots use both passes, so every dot border lies
        // under every dot fill.
        for (int pass = 0; pass < 2; pass++) {
            for (ItemPicture picture : pictures) {
                if (picture.stack() != null) {
                    float x = picture.x();
                    float y = picture.y();
                    float s = picture.size();
                    if (pass == 0) {
                        // All four corners of the picture's square must lie inside the circle.
                        if (circle == null || circle.contains(x, y) && circle.contains(x + s, y)
                                && circle.contains(x, y + s) && circle.contains(x + s, y + s))
                            icons.itemUnder(picture.stack(), x, y, s / 16f);
                    }
                } else {
                    int alpha = alphaFor(picture.blip().dy());
                    int d = Math.max(1, Math.round(picture.size()));
                    float x0 = picture.x() - d / 2f;
                    float y0 = picture.y() - d / 2f;
                    if (circle != null
                            && (!circle.contains(x0 - 1, y0 - 1) || !circle.contains(x0 + d + 1, y0 - 1) || !circle.contains(x0 - 1, y0 + d + 1)
                                    || !circle.contains(x0 + d + 1, y0 + d + 1)))
                        continue;
                    if (pass == 0) {
                        icons.fill(x0 - 1, y0 - 1, x0 + d + 1, y0 + d + 1, withAlpha(0xFF000000, alpha));
                    } else {
                        icons.fill(x0, y0, x0 + d, y0 + d, withAlpha(Kind.ITEM.color, alpha));
                    }
                }
            }
        }
        icons.endIcon();
    }

    private static void icon(IconBatch icons, Blip blip, int alpha, Settings settings) {
        switch (settings.radarStyle) {
            case FRAMED -> framed(icons, blip, alpha);
            case DOTS -> dot(icons, blip, alpha);
            default -> pixelHead(icons, blip, alpha, settings.radarTypeOutline);
        }
        // Carets appear only beyond 3 blocks above or below.
        if (settings.radarHeightArrows && Math.abs(blip.dy()) > CARET_HEIGHT) {
            boolean below = blip.dy() < 0;
            float s = blip.size();
            if (settings.radarStyle == Settings.RadarStyle.FRAMED) {
                float caret = Math.max(4, s * 0.7f);
                float cx = blip.x() + s * 0.55f + caret * 0.3f;
                float cy = blip.y() - s * 0.45f;
                // The dark caret is 2 units larger and drawn first, so it shows as an outline
                // around the white one.
                MapIcons.caret(icons, cx, cy, caret + 2, withAlpha(0xE0101418, alpha), below);
                MapIcons.caret(icons, cx, cy, caret, withAlpha(0xFFFFFFFF, alpha), below);
            } else {
                pixelCaret(icons, blip.x() + s * 0.7f + 1, blip.y() - s * 0.5f, below, alpha);
            }
        }
        // Shiny Cobblemon get a sparkle at the top left of the blip.
        if (blip.kind() != Kind.PLAYER && CobblemonPortraits.shiny(blip.entity()))
            sparkle(icons, blip.x() - blip.size() * 0.8f, blip.y() - blip.size() * 0.8f, alpha);
    }

    /** The shiny sparkle: a black-outlined yellow cross with a white core. */
    private static void sparkle(IconBatch icons, float cx, float cy, int alpha) {
        int black = withAlpha(0xFF000000, alpha);
        int gold = withAlpha(0xFFFFE14A, alpha);
        // Outline first, then the fill and the white core.
        icons.fill(cx - 1, cy - 2, cx + 2, cy + 3, black);
        icons.fill(cx - 2, cy - 1, cx + 3, cy + 2, black);
        icons.fill(cx, cy - 1, cx + 1, cy + 2, gold);
        icons.fill(cx - 1, cy, cx + 2, cy + 1, gold);
        icons.fill(cx, cy, cx + 1, cy + 1, withAlpha(0xFFFFFFFF, alpha));
    }

    private static void framed(IconBatch icons, Blip blip, int alpha) {
        GuiGraphicsExtractor graphics = icons.graphics();
        float s = blip.size();
        if (blip.kind() == Kind.PLAYER && blip.entity() instanceof AbstractClientPlayer player) {
            // The dark disc is 1.55 * s across, larger than the s-wide face, so it forms a rim
            // around it.
            MapIcons.dot(icons, blip.x(), blip.y(), s * 1.55f, withAlpha(0xFF101418, alpha));
            graphics.pose().pushMatrix();
            graphics.pose().translate(blip.x() - s / 2, blip.y() - s / 2);
            // The 8-unit face drawn at the origin comes out s wide after this scale.
            graphics.pose().scale(s / 8f);
            icons.playerFace(player, 0, 0, 8, withAlpha(0xFFFFFFFF, alpha));
            graphics.pose().popMatrix();
            return;
        }
        XaeroRadarIcons.Icon icon = XaeroRadarIcons.of(blip.entity());
        // && binds first: a DOT icon always gets a dot, and a null icon gets one only when there
        // is no mob face.
        if (icon == XaeroRadarIcons.Basic.DOT || icon == null && !MobFaces.has(blip.entity())) {
            // No icon for this entity: a plain outlined dot.
            MapIcons.dot(icons, blip.x(), blip.y(), s + 2, withAlpha(0xE0101418, alpha));
            MapIcons.dot(icons, blip.x(), blip.y(), s, withAlpha(blip.kind().color, alpha));
        } else {
            // The box is 1.6 * s, rounded to whole units, with a one-unit border in the kind's
            // color.
            int box = Math.round(s * 1.6f);
            float x0 = blip.x() - box / 2f;
            float y0 = blip.y() - box / 2f;
            icons.fill(x0 - 1, y0 - 1, x0 + box + 1, y0 + box + 1, withAlpha(blip.kind().color, alpha));
            icons.fill(x0, y0, x0 + box, y0 + box, withAlpha(0xFF101418, alpha));
            if (icon instanceof XaeroRadarIcons.Sprite sprite) sprite.drawFitted(icons, x0 + box / 2f, y0 + box / 2f, box - 2, withAlpha(0xFFFFFFFF, alpha));
            else if (icon instanceof XaeroRadarIcons.ItemIcon item) icons.item(item.stack(), x0 + 1, y0 + 1, (box - 2) / 16f);
            else if (!MobFaces.draw(icons, blip.entity(), x0 + box / 2f, y0 + box / 2f, box - 2, withAlpha(0xFFFFFFFF, alpha))) {
                MapIcons.dot(icons, blip.x(), blip.y(), s, withAlpha(blip.kind().color, alpha));
            }
        }
    }

    /**
     * Pixel-art style: player faces, sprite or item icons, mob faces, or else a dot, with texels snapped to whole
     * screen pixels (see {@link #texel}).
     */
    private static void pixelHead(IconBatch icons, Blip blip, int alpha, boolean typeOutline) {
        GuiGraphicsExtractor graphics = icons.graphics();
        float s = blip.size();
        // Players always get a black outline.
        int outline = typeOutline && blip.kind() != Kind.PLAYER ? blip.kind().color : 0xFF000000;
        if (blip.kind() == Kind.PLAYER && blip.entity() instanceof AbstractClientPlayer player) {
            float texel = texel(s, 8);
            pixelFrame(icons, blip.x(), blip.y(), 8, 8, texel, withAlpha(outline, alpha), alpha);
            icons.playerFace(player, 0, 0, 8, withAlpha(0xFFFFFFFF, alpha));
            // This pops the matrix that pixelFrame left pushed.
            graphics.pose().popMatrix();
            return;
        }
        XaeroRadarIcons.Icon icon = XaeroRadarIcons.of(blip.entity());
        if (icon instanceof XaeroRadarIcons.Sprite sprite) {
            sprite.drawPixel(icons, blip.x(), blip.y(), s * 1.6f, withAlpha(0xFFFFFFFF, alpha), withAlpha(outline, alpha), alpha);
        } else if (icon instanceof XaeroRadarIcons.ItemIcon item) {
            float texel = texel(s * 1.6f, 8);
            pixelFrame(icons, blip.x(), blip.y(), 8, 8, texel, withAlpha(outline, alpha), alpha);
            // The pose is popped before the item is drawn, so the item is placed in GUI units. At
            // scale texel / 2, the 16-unit item spans the 8 texels of the frame.
            graphics.pose().popMatrix();
            icons.item(item.stack(), blip.x() - 4 * texel, blip.y() - 4 * texel, texel / 2f);
        } else if (icon == XaeroRadarIcons.Basic.DOT
                || !MobFaces.drawPixel(icons, blip.entity(), blip.x(), blip.y(), s * 1.6f, withAlpha(0xFFFFFFFF, alpha), withAlpha(outline, alpha), alpha)) {
            dot(icons, blip, alpha);
        }
    }

    /** The texel size, in GUI units, for an icon about {@code target} wide made of {@code texels} texels: a whole
     * number of screen pixels per texel, at least one. */
    static float texel(float target, int texels) {
        double gui = guiScale();
        // This rounds to whole screen pixels per texel, at least one. For example, a target of 7
        // at GUI scale 3 gives 2.625, which rounds to 3 pixels, so the texel is 1.0 GUI unit. A
        // target of 11.2 at scale 2 gives 2.8, which rounds to 3, so the texel is 1.5.
        long pixels = Math.max(1, Math.round(target * gui / texels));
        return (float) (pixels / gui);
    }

    /** The window's GUI scale, at least 1. */
    private static double guiScale() {
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }

    /** Screen pixels per GUI pixel. */
    static int pixelsPerGuiPixel() {
        // A fractional GUI scale is truncated here, for example 2.5 becomes 2.
        return (int) guiScale();
    }

    /**
     * Shadow, outline and backing for a {@code w} by {@code h} texel icon centered on ({@code x}, {@code y}). Leaves
     * the pose pushed and scaled to texels; the caller draws the icon at the origin and pops the pose.
     */
    static void pixelFrame(IconBatch icons, float x, float y, int w, int h, float texel, int outline, int alpha) {
        GuiGraphicsExtractor graphics = icons.graphics();
        float x0 = x - w * texel / 2;
        float y0 = y - h * texel / 2;
        graphics.pose().pushMatrix();
        graphics.pose().translate(x0, y0);
        graphics.pose().scale(texel);
        // The shadow is offset from the outline and reaches one texel past it at the right and
        // bottom edges. Drawing order is shadow, outline, then backing, each covering the last.
        icons.fill(0, 0, w + 2, h + 2, withAlpha(0x60000000, alpha));
        icons.fill(-1, -1, w + 1, h + 1, outline);
        icons.fill(0, 0, w, h, withAlpha(0xFF101418, alpha));
    }

    /** Square dot in the kind's color, with a drop shadow, a black outline and a highlight on larger dots. */
    private static void dot(IconBatch icons, Blip blip, int alpha) {
        // The size has a minimum of 2, and players use a smaller factor (0.6) than other kinds
        // (0.8).
        int d = Math.max(2, Math.round(blip.size() * (blip.kind() == Kind.PLAYER ? 0.6f : 0.8f)));
        float x0 = blip.x() - d / 2f;
        float y0 = blip.y() - d / 2f;
        // Shadow, outline, fill.
        icons.fill(x0, y0, x0 + d + 2, y0 + d + 2, withAlpha(0x60000000, alpha));
        icons.fill(x0 - 1, y0 - 1, x0 + d + 1, y0 + d + 1, withAlpha(0xFF000000, alpha));
        icons.fill(x0, y0, x0 + d, y0 + d, withAlpha(blip.kind().color, alpha));
        if (d >= 3) {
            int light = withAlpha(0x50FFFFFF, alpha);
            icons.fill(x0, y0, x0 + d - 1, y0 + 1, light); // Light along the top and left edges
            icons.fill(x0, y0 + 1, x0 + 1, y0 + d - 1, light);
        }
    }

    /** A three-row caret pointing up or down: a black outline pass under a white pass. */
    private static void pixelCaret(IconBatch icons, float cx, float cy, boolean down, int alpha) {
        int black = withAlpha(0xFF000000, alpha);
        int white = withAlpha(0xFFFFFFFF, alpha);
        for (int pass = 0; pass < 2; pass++) {
            int grow = pass == 0 ? 1 : 0; // Black outline: one pixel each way
            for (int row = 0; row < 3; row++) {
                int half = row; // Widths 1, 3, 5
                // When pointing down, row 0 (one wide) is lowest, so the tip points down; when
                // pointing up, the rows mirror.
                float y = down ? cy + 1 - row : cy - 1 + row;
                icons.fill(cx - half - grow, y - grow, cx + half + 1 + grow, y + 1 + grow, pass == 0 ? black : white);
            }
        }
    }

    private static float nameOffset(Blip blip) {
        // For example, a minimap player of size 7 gives 7 * 0.75 + 3 = 8.25.
        return blip.size() * (blip.kind() == Kind.PLAYER ? 0.75f : 0.8f) + 3;
    }

    /** Whether all corners of the name tag lie inside the circle. */
    private static boolean nameInside(Circle circle, Blip blip, float text) {
        float half = Minecraft.getInstance().font.width(blip.entity().getName().getString()) * text / 2;
        // These bounds match nameTag: the backing starts one scaled unit left of the text and
        // spans 9 scaled units down from here.
        float top = blip.y() + nameOffset(blip) - 1;
        return circle.contains(blip.x() - half - text, top) && circle.contains(blip.x() + half, top)
                && circle.contains(blip.x() - half - text, top + 9 * text)
                && circle.contains(blip.x() + half, top + 9 * text);
    }

    /** A name tag below the blip: translucent black backing and white text, scaled by {@code text}. */
    private static void nameTag(GuiGraphicsExtractor graphics, Blip blip, int alpha, float text) {
        Font font = Minecraft.getInstance().font;
        String name = blip.entity().getName().getString();
        int w = font.width(name);
        graphics.pose().pushMatrix();
        // The extra text offset, together with the backing's -1, puts the backing's top at y +
        // nameOffset - 1, the same top nameInside checks.
        graphics.pose().translate(blip.x() - w * text / 2, blip.y() + nameOffset(blip) - 1 + text);
        graphics.pose().scale(text);
        graphics.fill(-1, -1, w, 8, withAlpha(0x40000000, alpha));
        graphics.text(font, name, 0, 0, withAlpha(0xFFFFFFFF, alpha), false);
        graphics.pose().popMatrix();
    }

    /** The blip under the cursor, or null. Later kinds win overlaps; within a kind, the nearest wins. Item pictures
     * are only hit-tested when no other blip is under the cursor. */
    public static @Nullable Blip under(MapViewport.View view, List<Blip> blips, double mouseX, double mouseY) {
        // Hit-testing always applies the fullscreen rules for item pictures.
        List<ItemPicture> pictures = itemPictures(view, blips, true);
        Blip best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Blip blip : blips) {
            // Items drawn as pictures are hit-tested below instead.
            if (pictures != null && blip.kind() == Kind.ITEM) continue;
            double dx = blip.x() - mouseX;
            double dy = blip.y() - mouseY;
            double d = Math.sqrt(dx * dx + dy * dy);
            // The blip's half size plus a few pixels of slack.
            double reach = blip.kind() == Kind.PLAYER || blip.kind() == Kind.ITEM ? blip.size() / 2f : blip.size() * 0.8;
            // Blips are hit as squares (Chebyshev distance), but ties are broken by straight-line
            // distance. The higher kind ordinal wins first, so a player beats any mob under the
            // cursor.
            if (Math.max(Math.abs(dx), Math.abs(dy)) > reach + 3) continue;
            boolean better = best == null
                    || blip.kind().ordinal() > best.kind().ordinal()
                    || blip.kind() == best.kind() && d < bestDistance;
            if (better) {
                best = blip;
                bestDistance = d;
            }
        }
        if (best == null && pictures != null) {
            for (ItemPicture picture : pictures) {
                // Pictures span their own square; a pile's dot gets a few pixels of slack around it.
                float half = picture.stack() == null ? picture.size() / 2f + 3 : 0;
                float x0 = picture.x() - half;
                float y0 = picture.y() - half;
                float side = picture.stack() == null ? half * 2 : picture.size();
                // When pictures overlap, the last one in the list wins.
                if (mouseX >= x0 && mouseY >= y0 && mouseX < x0 + side && mouseY < y0 + side) best = picture.blip();
            }
        }
        return best;
    }

    /** Hover line: entity name, distance from the viewer, and how far above or below it is. */
    public static Component describe(Blip blip, Entity viewer) {
        int distance = Math.round(blip.entity().distanceTo(viewer));
        // Heights under half a block round to 0, and no height text is shown for them.
        int dy = (int) Math.round(blip.dy());
        String height = dy > 0 ? " \u00B7 " + dy + " above" : dy < 0 ? " \u00B7 " + -dy + " below" : "";
        return Component.empty()
                .append(blip.entity().getDisplayName())
                .append(" \u00B7 " + distance + " m" + height);
    }

    /** Full within 8 blocks of the viewer's height, then fading over the next 40 blocks down to 45%. */
    private static int alphaFor(double dy) {
        // The 45% floor is reached at |dy| = 30, not 48. For example, dy = 28 gives fade 0.5 and
        // alpha 128, and any |dy| of 30 or more gives alpha 115.
        double fade = Math.max(0, Math.abs(dy) - 8) / 40.0;
        return (int) Math.round(255 * Math.max(0.45, 1.0 - fade));
    }

    /** The color with its alpha scaled by {@code alpha / 255}. */
    static int withAlpha(int argb, int alpha) {
        // The unsigned shift keeps alphas of 0x80 and above from going negative, and integer
        // division truncates. For example, 0x60 at alpha 128 becomes 0x30.
        int a = (argb >>> 24) * alpha / 255;
        return a << 24 | argb & 0xFFFFFF;
    }
}
