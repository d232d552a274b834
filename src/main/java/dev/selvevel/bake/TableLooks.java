package dev.selvevel.bake;

import dev.selvevel.data.Copycats;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Looks read from the vanilla table, with colours from jar models, or else
 * from the map colour, for states the table lacks.
 */
public final class TableLooks extends Looks {
    private final VanillaTable table;
    private final int[] lookOf;
    private final @Nullable JarModels jars;

    public TableLooks(VanillaTable table) {
        this(table, null);
    }

    public TableLooks(VanillaTable table, @Nullable JarModels jars) {
        // Copycat slots are added only when copycats are installed; otherwise copycat() always
        // returns the frame's own look.
        super(Block.BLOCK_STATE_REGISTRY.size(),
                Copycats.INSTALLED ? Block.BLOCK_STATE_REGISTRY.size() + COPYCAT_LOOKS
                        : Block.BLOCK_STATE_REGISTRY.size());
        this.table = table;
        this.jars = jars;
        this.lookOf = table.lookByStateId();
        if (jars != null) jars.useVanilla(table, lookOf);
        // Air's look is worked out up front.
        ensure(VoxelReader.AIR_ID);
    }

    @Override
    protected void make(int id) {
        // One look made at a time; the kind is published last, with release semantics.
        synchronized (this) {
            // Checked again under the lock, since another thread may have made this look while
            // this one waited.
            if (kind[id] != NOT_YET) return;
            BlockState state = Block.BLOCK_STATE_REGISTRY.byId(id);
            // An id with no state draws nothing.
            byte kind = state == null ? AIR : work(id, state);
            KINDS.setRelease(this.kind, id, kind);
        }
    }

    @Override
    protected byte colours(int id, BlockState state, byte kind) {
        // States the table lacks take their colours from the jar's models, or flat from the map colour.
        int index = id < lookOf.length ? lookOf[id] : -1;
        if (index < 0) {
            var faces = jars == null ? null : jars.faces(state);
            if (faces == null) return flatColours(id, state, kind);
            setColours(id, faces[0], faces[1]);
            // A grey tinted face takes the state's tint.
            var tinted = faces[0].tintIndex() >= 0 ? faces[0] : faces[1];
            // Only a near-grey tinted colour takes the state's tint; a coloured one already
            // carries its colour.
            if (tinted.tintIndex() >= 0 && greyish(tinted.tinted())) tint[id] = JarModels.tintOf(state);
            // A solid other than leaves whose top is mostly see-through draws as glass.
            if (kind == SOLID && !state.is(BlockTags.LEAVES) && faces[0].coverage() < 0.55f) return GLASS;
            return kind;
        }
        VanillaTable.Look look = table.looks.get(index);
        top[id] = look.top();
        topTinted[id] = look.topTinted();
        topTintWeight[id] = look.topTintWeight();
        side[id] = look.side();
        sideTinted[id] = look.sideTinted();
        sideTintWeight[id] = look.sideTintWeight();
        tint[id] = look.tint();
        constantTint[id] = look.constantTint();
        // The table's kind wins where it is AIR, or GLASS for a solid.
        return look.kind() == AIR || (kind == SOLID && look.kind() == GLASS)
                ? look.kind() : kind;
    }

    /** Whether a colour is near grey: its channels spread by no more than a fifth of the brightest. */
    private static boolean greyish(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return max == 0 || max - min <= max / 5;
    }
}
