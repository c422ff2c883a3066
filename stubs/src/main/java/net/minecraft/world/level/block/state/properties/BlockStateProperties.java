// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: only what CopainMods uses.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);

    private BlockStateProperties() {}
}
