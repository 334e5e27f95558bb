// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    /**
     * Encodes a state as its registry id number, whereas the game's codec writes the block and its
     * property values.
     */
    public static final Codec<BlockState> CODEC = Codec.INT.xmap(Block.BLOCK_STATE_REGISTRY::byId, Block.BLOCK_STATE_REGISTRY::getId);
    private static final SoundType SOUNDS = new SoundType();

    private final Block block;
    private final StateDefinition definition;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, StateDefinition definition, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.definition = definition;
        this.values = values;
    }

    Map<Property<?>, Comparable<?>> values() {
        return values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        // Always false here; the game looks the tag up on the block.
        return false;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        @SuppressWarnings("unchecked") T typed = (T) value;
        return typed;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        BlockState found = definition.with(Map.copyOf(changed));
        if (found == null) throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + block);
        return found;
    }

    public FluidState getFluidState() {
        return block instanceof LiquidBlock liquid ? liquid.fluid().defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    public boolean liquid() {
        return block instanceof LiquidBlock;
    }

    public boolean canBeReplaced() {
        // Only air and liquids are replaceable here; the game asks the block and its state.
        return isAir() || liquid();
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return canBeReplaced();
    }

    public boolean blocksMotion() {
        return block.solid();
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return block.solid();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.solid() ? Shapes.block() : Shapes.empty();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(level, pos);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos);
    }

    public VoxelShape getEntityInsideCollisionShape(BlockGetter level, BlockPos pos, Entity entity) {
        return getCollisionShape(level, pos);
    }

    public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean intersects) {
    }

    public SoundType getSoundType() {
        return SOUNDS;
    }

    public RenderShape getRenderShape() {
        return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public int getLightEmission() {
        // Always 0 here, unlike the game, which gives the state's light level.
        return 0;
    }

    public boolean emissiveRendering(BlockGetter level, BlockPos pos) {
        return false;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return 0.0F;
    }

    public boolean hasAnalogOutputSignal() {
        return false;
    }

    public BlockState rotate(Rotation rotation) {
        // Returns the same state for any rotation; the game turns directional properties.
        return this;
    }

    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int limit) {
    }

    public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int limit) {
    }
}
