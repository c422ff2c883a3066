/*
 * Makes a cable block that extends PowerBlock with six per-direction flags. A side is true when
 * the neighbour in that direction holds a PowerDevice with the same non-null owner as this cable's
 * device. refresh recomputes the sides on scheduled ticks and on neighbour changes. getShape picks
 * one of 64 precomputed shapes, indexed by a bitmask of the connected sides.
 */
package be.dalbevo.copainmods.power;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Cable: links to the adjacent equipment of the same owner, like PowerGrid does. */
public class PowerCableBlock extends PowerBlock {
    /**
     * There is one boolean property per direction, named after the direction, such as "up" or
     * "north".
     */
    public static final Map<Direction, BooleanProperty> SIDES = new EnumMap<>(Direction.class);
    /**
     * 64 is 2^6, one shape for each combination of the six sides.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];
    static {
        for (Direction side : Direction.values()) SIDES.put(side, BooleanProperty.create(side.getName()));
        // Bit i of the mask stands for the direction with ordinal i. For example, mask 2 sets bit
        // 1 (UP), so the 5..11 core gets an arm spanning x 5..11, y 11..16, z 5..11.
        for (int mask = 0; mask < 64; mask++) {
            VoxelShape shape = Block.box(5, 5, 5, 11, 11, 11);
            for (Direction side : Direction.values()) if ((mask & 1 << side.ordinal()) != 0) shape = Shapes.or(shape, Block.box(
                    arm(side.getStepX(), true), arm(side.getStepY(), true), arm(side.getStepZ(), true),
                    arm(side.getStepX(), false), arm(side.getStepY(), false), arm(side.getStepZ(), false)));
            SHAPES[mask] = shape;
        }
    }
    /**
     * Gives one bound of an arm along one axis. A negative step spans 0..5, a positive step spans
     * 11..16, and a zero step stays within the core's 5..11.
     */
    private static double arm(int step, boolean from) { return step < 0 ? (from ? 0 : 5) : step > 0 ? (from ? 11 : 16) : (from ? 5 : 11); }

    public PowerCableBlock(PowerKind kind, BlockBehaviour.Properties properties) {
        super(kind, properties);
        BlockState state = defaultBlockState();
        // Cables start with no sides connected; ACTIVE is already true from the super constructor.
        for (BooleanProperty side : SIDES.values()) state = state.setValue(side, false);
        registerDefaultState(state);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        SIDES.values().forEach(builder::add);
    }

    public void refresh(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // This guards against the block having been replaced before the tick or the update runs.
        if (!state.is(this)) return;
        // With no owner, every side ends up false.
        UUID owner = level.getBlockEntity(pos) instanceof PowerDevice d ? d.owner() : null;
        BlockState next = state;
        // A neighbour with a null owner never matches, because equals is called on this cable's
        // non-null owner.
        for (Direction side : Direction.values()) next = next.setValue(SIDES.get(side), owner != null
                && level.getBlockEntity(pos.relative(side)) instanceof PowerDevice other && owner.equals(other.owner()));
        // Block states are canonical instances, so an identity check spots an unchanged result.
        // Flag 2 updates clients without notifying neighbours, so refresh does not trigger further
        // neighborChanged calls.
        if (next != state) level.setBlock(pos, next, 2);
    }

    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { refresh(level, pos); }

    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moved) {
        super.neighborChanged(state, level, pos, block, from, moved);
        if (level instanceof ServerLevel server) refresh(server, pos);
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int mask = 0;
        // The mask is rebuilt with the same bit layout as the static initializer, so it indexes
        // the matching shape.
        for (Direction side : Direction.values()) if (state.getValue(SIDES.get(side))) mask |= 1 << side.ordinal();
        return SHAPES[mask];
    }
}
