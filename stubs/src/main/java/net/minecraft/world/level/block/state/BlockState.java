// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: its block and its property values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = values; }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.getStateDefinition().state(changed);
    }

    public boolean isAir() { return block.properties.isAir; }
    public boolean isSolid() { return !isAir() && block.properties.hasCollision; }
    /**
     * Always empty in this stub, while Minecraft gives the state's own fluid, such as the water in
     * a waterlogged block.
     */
    public FluidState getFluidState() { return FluidState.EMPTY; }
    public boolean hasBlockEntity() { return block instanceof EntityBlock; }
    public PushReaction getPistonPushReaction() { return block.properties.pushReaction; }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        if (!isSolid()) return false;
        // Only one box spanning the whole face counts here, while Minecraft tests the block's
        // whole shape, so a face covered by several boxes together is sturdy there but not in this
        // stub.
        for (AABB box : block.getShape(this, level, pos, CollisionContext.empty()).toAabbs()) {
            boolean touches = switch (face) {
                case DOWN -> box.minY <= 0; case UP -> box.maxY >= 1; case NORTH -> box.minZ <= 0;
                case SOUTH -> box.maxZ >= 1; case WEST -> box.minX <= 0; case EAST -> box.maxX >= 1;
            };
            boolean coversX = box.minX <= 0 && box.maxX >= 1, coversY = box.minY <= 0 && box.maxY >= 1, coversZ = box.minZ <= 0 && box.maxZ >= 1;
            boolean covers = switch (face.getAxis()) { case X -> coversY && coversZ; case Y -> coversX && coversZ; case Z -> coversX && coversY; };
            if (touches && covers) return true;
        }
        return false;
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }
    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        block.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }
    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) { block.onRemove(this, level, pos, newState, movedByPiston); }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { block.tick(this, level, pos, random); }

    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
