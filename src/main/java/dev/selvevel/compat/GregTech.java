/*
 * Reads GregTech CEu's client-side prospection cache through reflection and turns it into map
 * data: ore veins with a name, colour and icon, and a per-chunk fluid layer. The first available()
 * call runs lookUp once, storing every CEu class member it needs in static fields. When a whole
 * read fails, failed is set and the public reads return empty results from then on. veins() and
 * fluidSpot() memoize display data per CEu object identity in LOOKS and FLUID_LOOKS. tick()
 * rebuilds the current dimension's fluid snapshot that fluids() hands out, and clear() drops
 * everything memoized without touching the binding.
 */
package dev.selvevel.compat;

import com.google.common.collect.Table;

import dev.selvevel.Claims;
import dev.selvevel.Selvevel;
import dev.selvevel.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jspecify.annotations.Nullable;

/**
 * GregTech CEu's prospected ore veins and bedrock fluids, read from CEu's client cache
 * through reflection.
 */
public final class GregTech {
    /**
     * Prefix joined to each CEu class name that lookUp loads.
     */
    private static final String GT = "com.gregtechceu.gtceu.";

    /**
     * started makes the binding run at most once; failed, once set, is never cleared here, so the
     * integration stays off; veinWarned caps per-vein warnings at one log line.
     */
    private static boolean started, failed, veinWarned;

    /**
     * CEu's client cache singleton; the receiver for veinsInArea and for reading the fluids field.
     */
    private static Object cache;
    private static Method veinsInArea, veinCenter, veinDepleted, veinDefinition;
    private static Method oreName, oreTooltip, oreMaterial;
    private static Method materialRgb, materialOfFluid;
    /** Ore prefixes used for vein icons; {@code null} when the field is not a {@link Holder}. */
    private static @Nullable Object rawOre, orePrefix;
    private static Method stackOf;

    private static Field fluids, fluidTable;
    private static Method fluidFluid, fluidYield, fluidLeft, fluidName;
    /** The client-side read of a fluid's tint; optional. */
    private static @Nullable Method tintExtensions, tintColor;

    /** Looks per vein handle, cleared wholesale once it grows past 20000 entries. */
    private static final Map<Object, Look> LOOKS = new IdentityHashMap<>();

    /**
     * FluidSpot per CEu fluid info object by identity, cleared wholesale once it grows past 100000
     * entries.
     */
    private static final Map<Object, FluidSpot> FLUID_LOOKS = new IdentityHashMap<>();

    /**
     * State of the last fluid rebuild; tick compares dimension, count and the hide setting against
     * it to skip work, and a count of -1 always forces a rebuild because a row size is never
     * negative.
     */
    private static Claims.Snapshot fluidSnapshot = Claims.snapshotOf(null, Map.of());
    private static @Nullable ResourceKey<Level> fluidDimension;
    private static int fluidCount = -1;
    private static boolean fluidHideDepleted;
    /**
     * Counts tick calls; only every tenth one does any work.
     */
    private static int ticks;

    private GregTech() {
    }

    /**
     * One prospected ore, as CEu caches it.
     *
     * @param handle {@code GeneratedVeinMetadata}; kept so tooltips can be asked of CEu
     */
    public record Vein(Object handle, int x, int y, int z, Component name, int rgb, ItemStack icon) {
        /** Asked again on each call rather than cached. */
        public boolean depleted() {
            try {
                return (boolean) veinDepleted.invoke(handle);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // A failed read reports the vein as not depleted rather than throwing.
                return false;
            }
        }
    }

    /**
     * A fluid vein found in one chunk.
     *
     * @param left what is still to be pumped; {@code 0} or less counts as depleted
     */
    public record FluidSpot(Component name, int rgb, int yield, int left) {
        public int yield() {
            return yield;
        }
    }

    private record Look(Component name, int rgb, ItemStack icon) {
    }

    /** Whether CEu is loaded. */
    public static boolean installed() {
        // Only the mod check; available() also needs the reflective binding to succeed.
        return ModList.get().isLoaded("gtceu");
    }

    /**
     * Whether there is anything to read, checking for CEu and binding to its fields
     * the first time anyone asks.
     */
    public static boolean available() {
        if (!started) {
            // Set before lookUp runs, so a lookUp that throws is not retried on later calls.
            started = true;
            if (installed()) {
                try {
                    lookUp();
                    Selvevel.LOGGER.info("GregTech CEu is installed: showing prospected ore veins and bedrock fluids on the map");
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    fail(e);
                }
            } else {
                // Without CEu the integration is switched off silently, with no log line.
                failed = true;
            }
        }
        return !failed;
    }

    private static void lookUp() throws ReflectiveOperationException {
        // Any class or member that can't be found throws here, and available() turns that into
        // failed.
        Class<?> clientCache = Class.forName(GT + "integration.map.cache.client.GTClientCache");
        Class<?> worldCache = Class.forName(GT + "integration.map.cache.WorldCache");
        Class<?> vein = Class.forName(GT + "api.data.worldgen.ores.GeneratedVeinMetadata");
        Class<?> oreLayer = Class.forName(GT + "integration.map.layer.builtin.OreRenderLayer");
        Class<?> fluidLayer = Class.forName(GT + "integration.map.layer.builtin.FluidRenderLayer");
        Class<?> material = Class.forName(GT + "api.data.chemical.material.Material");
        Class<?> chemicalHelper = Class.forName(GT + "api.data.chemical.ChemicalHelper");
        Class<?> tagPrefix = Class.forName(GT + "api.data.tag.TagPrefix");
        Class<?> fluidCache = Class.forName(GT + "integration.map.cache.fluid.FluidCache");
        Class<?> fluidInfo = Class.forName(GT
                + "api.item.component.prospector.ProspectorMode$FluidInfo");
        Class<?> fluid = Class.forName("net.minecraft.world.level.material.Fluid");

        // A static field, so it is read with a null receiver.
        cache = clientCache.getField("instance").get(null);

        veinsInArea = worldCache.getMethod("getVeinsInArea", ResourceKey.class, int[].class);
        veinCenter = vein.getMethod("center");
        // Read fresh every time; see Vein#depleted.
        veinDepleted = vein.getMethod("depleted");
        veinDefinition = vein.getMethod("definition");
        oreName = oreLayer.getMethod("getName", vein);
        oreTooltip = oreLayer.getMethod("getTooltip", Component.class, vein);
        oreMaterial = oreLayer.getMethod("getMaterial", vein);

        materialRgb = material.getMethod("getMaterialRGB");
        materialOfFluid = chemicalHelper.getMethod("getMaterial", fluid);
        stackOf = chemicalHelper.getMethod("get", Holder.class, material);
        // Kept only when the prefix is a Holder, since stackOf takes one.
        Object raw = tagPrefix.getField("rawOre").get(null);
        rawOre = raw instanceof Holder<?> ? raw : null;
        Object ore = tagPrefix.getField("ore").get(null);
        orePrefix = ore instanceof Holder<?> ? ore : null;

        // These two fields are opened with setAccessible, unlike the members above, which are
        // fetched with getField and getMethod.
        fluids = clientCache.getDeclaredField("fluids");
        fluids.setAccessible(true);
        fluidTable = fluidCache.getDeclaredField("fluidCache");
        fluidTable.setAccessible(true);
        fluidFluid = fluidInfo.getMethod("fluid");
        fluidYield = fluidInfo.getMethod("yield");
        fluidLeft = fluidInfo.getMethod("left");
        fluidName = fluidLayer.getMethod("getName", fluidInfo);
        // A missing NeoForge class or method only nulls the tint methods; it doesn't set failed.
        try {
            Class<?> extensions = Class.forName(
                    "net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions");
            tintExtensions = extensions.getMethod("of", fluid);
            tintColor = extensions.getMethod("getTintColor");
        } catch (ReflectiveOperationException e) {
            // Tinting is optional; the rest of the integration works without it.
            tintExtensions = null;
            tintColor = null;
        }
    }

    private static void fail(Throwable e) {
        failed = true;
        Selvevel.LOGGER.warn("Couldn't read GregTech CEu's prospection cache, so its veins won't show on the map", e);
    }

    /**
     * Corners x0,z0 and x1,z1 are sent to CEu as an origin plus extents, so (100, 200, 164, 232)
     * becomes {100, 200, 64, 32}.
     */
    public static List<Vein> veins(ResourceKey<Level> dimension, int x0, int z0, int x1, int z1) {
        if (!available()) {
            return List.of();
        }
        try {
            List<?> found = (List<?>) veinsInArea.invoke(cache, dimension, new int[]{x0, z0, x1 - x0, z1 - z0});
            List<Vein> veins = new ArrayList<>(found.size());
            for (Object handle : found) {
                try {
                    BlockPos center = (BlockPos) veinCenter.invoke(handle);
                    // Identity lookup, so only the very same handle object reuses its Look; an
                    // equal but distinct handle builds a new one.
                    Look look = LOOKS.get(handle);
                    if (look == null) {
                        look = look(handle);
                        // Cleared before the put, so the map holds at most 20001 entries.
                        if (LOOKS.size() > 20000) {
                            LOOKS.clear();
                        }
                        LOOKS.put(handle, look);
                    }
                    veins.add(new Vein(handle, center.getX(), center.getY(), center.getZ(),
                            look.name(), look.rgb(), look.icon()));
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    // A vein that can't be read is left out and the loop goes on; only the first
                    // such failure is logged.
                    if (!veinWarned) {
                        veinWarned = true;
                        Selvevel.LOGGER.warn("A GregTech ore vein couldn't be read and isn't shown; others are", ex);
                    }
                }
            }
            return veins;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A failure of the area query itself disables the integration, not just this call.
            fail(e);
            return List.of();
        }
    }

    /**
     * Builds the display data for one vein: the name, the material colour, and an icon from the
     * raw ore prefix, falling back to the ore block prefix.
     */
    private static Look look(Object vein) throws ReflectiveOperationException {
        // CEu's static helpers are invoked with a null receiver.
        Component name = (Component) oreName.invoke(null, vein);
        // Prefer the vein definition's own translated name when the language has one.
        if (veinDefinition.invoke(vein) instanceof Holder<?> definition) {
            Optional<? extends ResourceKey<?>> id = definition.unwrapKey();
            if (id.isPresent()) {
                // Builds a key of the form ore_vein.<namespace>.<path>, used only if the current
                // language defines it.
                String key = id.get().location().toLanguageKey("ore_vein");
                if (Language.getInstance().has(key)) {
                    name = Component.translatable(key);
                }
            }
        }
        Object material = oreMaterial.invoke(null, vein);
        // Grey is used when the vein has no material; the icon then stays empty.
        int rgb = 0xC0C0C0;
        ItemStack icon = ItemStack.EMPTY;
        if (material != null) {
            // The mask drops the alpha byte, so 0xFF336699 becomes 0x336699.
            rgb = ((Integer) materialRgb.invoke(material)) & 0xFFFFFF;
            // Raw ore first, then the ore block.
            if (rawOre != null) {
                icon = (ItemStack) stackOf.invoke(null, rawOre, material);
            }
            if (icon.isEmpty() && orePrefix != null) {
                icon = (ItemStack) stackOf.invoke(null, orePrefix, material);
            }
        }
        return new Look(name, rgb, icon);
    }

    /** CEu's own tooltip lines for the vein, or just its name if they can't be read. */
    public static List<Component> tooltip(Vein vein) {
        try {
            // An unchecked cast of CEu's result.
            return (List<Component>) oreTooltip.invoke(null, vein.name(), vein.handle());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Unlike the other reads, a failure here doesn't call fail, so tooltip errors leave
            // the integration on.
            return List.of(vein.name());
        }
    }

    /** The live table by reference, so it is never out of date. */
    private static @Nullable Table<Object, Object, Object> fluidTable() {
        if (!available()) {
            return null;
        }
        try {
            // Two hops: the fluids object from the cache, then its fluidCache table.
            return (Table<Object, Object, Object>) fluidTable.get(fluids.get(cache));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
            return null;
        }
    }

    /** The fluid under a chunk, or {@code null} if none has been prospected here. */
    public static @Nullable FluidSpot fluidAt(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        Table<Object, Object, Object> table = fluidTable();
        if (table == null) {
            return null;
        }
        // The row is the dimension and the column the chunk position.
        Object info = table.get(dimension, new ChunkPos(chunkX, chunkZ));
        return info == null ? null : fluidSpot(info);
    }

    private static @Nullable FluidSpot fluidSpot(Object info) {
        // yield and left are read once per info object; later changes to that same object aren't
        // seen while its memoized spot is kept.
        FluidSpot spot = FLUID_LOOKS.get(info);
        if (spot != null) {
            return spot;
        }
        try {
            Object fluid = fluidFluid.invoke(info);
            Component name = (Component) fluidName.invoke(null, info);
            // -1 marks "no colour yet"; it can't clash with a masked colour, since those are never
            // negative.
            int rgb = -1;
            Object material = materialOfFluid.invoke(null, fluid);
            if (material != null) {
                rgb = ((Integer) materialRgb.invoke(material)) & 0xFFFFFF;
            }
            // Without a material, or with a white one, try the client's fluid tint.
            if ((rgb == -1 || rgb == 0xFFFFFF) && tintExtensions != null && tintColor != null) {
                int tint = ((Integer) tintColor.invoke(tintExtensions.invoke(null, fluid))) & 0xFFFFFF;
                // A white tint is ignored as well, keeping the earlier value.
                if (tint != 0xFFFFFF) {
                    rgb = tint;
                }
            }
            if (rgb == -1) {
                // Blue is the fallback when neither the material nor the tint gave a colour.
                rgb = 0x3F76E4;
            }
            spot = new FluidSpot(name, rgb, (Integer) fluidYield.invoke(info), (Integer) fluidLeft.invoke(info));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
            return null;
        }
        // Same cap rule as LOOKS: at most 100001 entries.
        if (FLUID_LOOKS.size() > 100000) {
            FLUID_LOOKS.clear();
        }
        FLUID_LOOKS.put(info, spot);
        return spot;
    }

    /**
     * The fluid layer of the current dimension only. Rebuilt every {@code 200} ticks as well
     * as whenever the count or the depleted setting changes.
     */
    public static Claims.Snapshot fluids() {
        return fluidSnapshot;
    }

    public static void tick(Minecraft mc) {
        // Only every tenth call goes on, e.g. ticks 10, 20, 30.
        if (++ticks % 10 != 0) {
            return;
        }
        Settings settings = Settings.get();
        boolean shown = mc.level != null
                && (settings.gtFluidsOnMap || settings.gtFluidsOnMinimap)
                && available();
        if (!shown) {
            // Replaced only when not already empty, so hidden ticks don't allocate a new snapshot.
            if (!fluidSnapshot.isEmpty()) {
                fluidSnapshot = Claims.snapshotOf(null, Map.of());
            }
            fluidDimension = null;
            // Forces a full rebuild the next time the layer is shown.
            fluidCount = -1;
            return;
        }
        Table<Object, Object, Object> table = fluidTable();
        if (table == null) {
            // fluidTable has just failed; the old snapshot stays until the next working tick, when
            // available() is false and the hidden branch empties it.
            return;
        }
        ResourceKey<Level> dimension = mc.level.dimension();
        Map<Object, Object> row = table.row(dimension);
        // Skips the rebuild when nothing it watches has changed, except when ticks is a multiple
        // of 200, which is every twentieth working tick.
        if (dimension.equals(fluidDimension) && row.size() == fluidCount
                && settings.gtHideDepleted == fluidHideDepleted && ticks % 200 != 0) {
            return;
        }
        fluidDimension = dimension;
        fluidCount = row.size();
        fluidHideDepleted = settings.gtHideDepleted;
        Map<Long, Claims.Claim> chunks = new HashMap<>();
        Map<String, UUID> ids = new HashMap<>();
        for (Map.Entry<Object, Object> entry : row.entrySet()) {
            // Only ChunkPos keys are drawn; anything else in the row is skipped.
            if (!(entry.getKey() instanceof ChunkPos pos)) {
                continue;
            }
            FluidSpot spot = fluidSpot(entry.getValue());
            if (spot == null) {
                // A null spot means fail was called, so the rebuild stops and the previous
                // snapshot is kept for now.
                return;
            }
            boolean minedOut = spot.left() <= 0;
            if (minedOut && settings.gtHideDepleted) {
                continue;
            }
            String name = spot.name().getString();
            // A depleted well named Oil gets the key Oil|depleted, so it gets a different id from
            // a full Oil well.
            String key = name + (minedOut ? "|depleted" : "");
            // Depleted wells get an identity of their own, apart from full ones of the same name.
            UUID id = ids.computeIfAbsent(key, k -> UUID.nameUUIDFromBytes(k.getBytes(StandardCharsets.UTF_8)));
            // Recovers the chunk coordinate from its first block: chunk 5 starts at block 80, and
            // 80 >> 4 is 5; chunk -3 starts at -48, and the arithmetic shift gives -3.
            int cx = pos.getMinBlockX() >> 4;
            int cz = pos.getMinBlockZ() >> 4;
            chunks.put(Claims.chunkKey(cx, cz),
                    new Claims.Claim(id, minedOut ? 0x707070 : spot.rgb(), name, false));
        }
        // The snapshot is tagged with the dimension it was built for.
        fluidSnapshot = Claims.snapshotOf(dimension, chunks);
    }

    /** Drops everything read so far. */
    public static void clear() {
        // started and failed are left as they are, so the reflective binding is kept and not
        // redone.
        LOOKS.clear();
        FLUID_LOOKS.clear();
        fluidSnapshot = Claims.snapshotOf(null, Map.of());
        fluidDimension = null;
        fluidCount = -1;
    }
}
