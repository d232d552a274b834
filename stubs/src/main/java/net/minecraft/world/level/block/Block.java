// Stand-in for the host class net.minecraft.world.level.block.Block.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** A kind of block: its behaviour settings and all its states. */
public class Block {
    /** Every state of every block, numbered as the blocks are made. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    protected final Properties properties;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.stateDefinition = new StateDefinition<>(this, stateProperties(), BlockState::new);
        this.defaultState = stateDefinition.any();
        for (BlockState state : stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(state);
    }

    /** The properties this block's states carry; subclasses list theirs (called from the constructor). */
    protected List<Property<?>> stateProperties() {
        return List.of();
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public static int getId(BlockState state) {
        return BLOCK_STATE_REGISTRY.getId(state);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public Properties properties() {
        return properties;
    }

    public MapColor defaultMapColor() {
        return properties.mapColor;
    }

    @SuppressWarnings("deprecation")
    public Holder.Reference<Block> builtInRegistryHolder() {
        // Finds the holder through the block's registry id, so this stub throws for a block not
        // yet registered; in the game each block keeps its own holder from construction.
        return BuiltInRegistries.BLOCK.get(BuiltInRegistries.BLOCK.getId(this)).orElseThrow();
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id.toLanguageKey("block");
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public boolean hasDynamicShape() {
        return properties.dynamicShape;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    /** A block's behaviour settings. */
    public static final class Properties {
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = _ -> 0;
        boolean canOcclude = true;
        boolean hasCollision = true;
        boolean isAir;
        boolean dynamicShape;
        boolean hasBlockEntity;
        RenderShape renderShape = RenderShape.MODEL;
        Fluid fluid = Fluids.EMPTY;

        public boolean isAir() {
            return isAir;
        }

        public Fluid fluid() {
            return fluid;
        }

        public RenderShape renderShape() {
            return renderShape;
        }

        public int lightEmission(BlockState state) {
            return lightEmission.applyAsInt(state);
        }

        public boolean canOcclude() {
            return canOcclude;
        }

        public boolean hasCollision() {
            return hasCollision;
        }

        public boolean hasBlockEntity() {
            return hasBlockEntity;
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            mapColor = color;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> light) {
            lightEmission = light;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties noCollision() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        /**
         * Here air() also removes collision and occlusion and makes the model invisible; in the
         * game air() only marks the block as air.
         */
        public Properties air() {
            isAir = true;
            renderShape = RenderShape.INVISIBLE;
            return noCollision();
        }

        public Properties dynamicShape() {
            dynamicShape = true;
            return this;
        }

        public Properties blockEntity() {
            hasBlockEntity = true;
            return this;
        }

        public Properties renderShape(RenderShape shape) {
            renderShape = shape;
            return this;
        }

        /** A liquid block: holds the fluid's source, draws nothing itself, has no collision. */
        public Properties liquid(Fluid fluid) {
            // The game's liquid() takes no fluid, and its LiquidBlock keeps the fluid itself; here
            // the properties hold it for BlockState.getFluidState.
            this.fluid = fluid;
            renderShape = RenderShape.INVISIBLE;
            return noCollision();
        }
    }
}
