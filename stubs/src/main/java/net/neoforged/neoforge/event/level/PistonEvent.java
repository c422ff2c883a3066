// Stand-in for NeoForge's net.neoforged.neoforge.event.level.PistonEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends BlockEvent {
    public enum PistonMoveType {
        EXTEND(true), RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) { this.isExtend = isExtend; }
    }

    private final Direction direction;
    private final PistonMoveType moveType;

    protected PistonEvent(Level level, BlockPos pos, BlockState state, Direction direction, PistonMoveType moveType) {
        super(level, pos, state);
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() { return direction; }
    public PistonMoveType getPistonMoveType() { return moveType; }

    /** A fresh resolver for this move, as NeoForge builds it. */
    public PistonStructureResolver getStructureHelper() {
        return getLevel() instanceof Level level ? new PistonStructureResolver(level, getPos(), direction, moveType.isExtend) : null;
    }

    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, BlockState state, Direction direction, PistonMoveType moveType) {
            super(level, pos, state, direction, moveType);
        }
    }
}
