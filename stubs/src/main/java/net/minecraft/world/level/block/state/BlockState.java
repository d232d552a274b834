// Stand-in for the host class net.minecraft.world.level.block.state.BlockState.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block: the block, its property values and what follows from its block's settings. */
public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.builtInRegistryHolder().is(tag);
    }

    public boolean is(Holder<Block> block) {
        return block.value() == owner;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property.getName() + " on " + this);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property)) throw new IllegalArgumentException("No property " + property.getName() + " on " + this);
        // A value that is not among the property's possible values returns this state unchanged
        // here; the game throws IllegalArgumentException for it.
        return trySetValue(property, value);
    }

    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> property, V value) {
        if (!hasProperty(property) || !property.getPossibleValues().contains(value)) return this;
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        BlockState state = owner.getStateDefinition().withValues(changed);
        return state == null ? this : state;
    }

    /** This state turned about the vertical axis: any horizontal facing property turns with it. */
    @SuppressWarnings("unchecked")
    public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) {
        BlockState out = this;
        for (Property<?> property : values.keySet()) {
            if (property.getValueClass() == net.minecraft.core.Direction.class) {
                Property<net.minecraft.core.Direction> facing = (Property<net.minecraft.core.Direction>) property;
                out = out.trySetValue(facing, rotation.rotate(out.getValue(facing)));
            }
        }
        return out;
    }

    public boolean isAir() {
        return owner.properties().isAir();
    }

    public FluidState getFluidState() {
        // Every state of a liquid block gives the fluid's default state, whatever its LEVEL; in
        // the game a level above zero gives a flowing fluid state.
        return owner.properties().fluid().defaultFluidState();
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner.defaultMapColor();
    }

    public RenderShape getRenderShape() {
        return owner.properties().renderShape();
    }

    public int getLightEmission() {
        return owner.properties().lightEmission(this);
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude();
    }

    public boolean isSolidRender() {
        return canOcclude();
    }

    public boolean hasBlockEntity() {
        return owner.properties().hasBlockEntity();
    }

    /**
     * Any state that is not air is a full cube here; in the game fences, beds, snow layers and
     * other blocks have their own shapes.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isAir() ? Shapes.empty() : Shapes.block();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(level, pos);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.properties().hasCollision() ? Shapes.block() : Shapes.empty();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(level, pos);
    }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(level, pos);
    }

    /** Mobs spawn on top of full, solid blocks. */
    public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) {
        // No light check here, so glowstone counts; the game's default rule needs a sturdy top
        // face and light emission below 14.
        return owner.properties().hasCollision() && canOcclude();
    }

    @Override
    public String toString() {
        String name = String.valueOf(BuiltInRegistries.BLOCK.getKey(owner));
        if (values.isEmpty()) return "Block{" + name + "}";
        return "Block{" + name + "}[" + values.entrySet().stream().map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",")) + "]";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
