// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonStructureResolver: the straight line of blocks a piston moves.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PistonStructureResolver {
    private static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.extending = extending;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection).relative(pistonDirection);
    }

    /**
     * The stub never reads a push reaction and ignores slime and honey, so unlike Minecraft any
     * block without collision is destroyed, any solid block is pushed, and no attached blocks move
     * along.
     */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        while (true) {
            if (level.isOutsideBuildHeight(pos)) return !extending && toPush.isEmpty();
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return true;
            if (!state.isSolid()) { toDestroy.add(pos); return true; }
            if (toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(pos);
            if (!extending) return true;
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
    public Direction getPushDirection() { return pushDirection; }
}
