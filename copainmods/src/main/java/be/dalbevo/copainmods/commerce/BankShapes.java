/*
 * Builds and caches the outline of each facing machine from pixel boxes. get looks up the id's
 * boxes, treats vertical facings as north, turns each box to the facing and unions them. The
 * result is cached under the id and side. Ids with no boxes, such as bank_vault or the vault door,
 * get a full block.
 */
package be.dalbevo.copainmods.commerce;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Outline of the commerce blocks: boxes in pixels for a block facing north, turned for the other sides; full block otherwise. */
public final class BankShapes {
    /**
     * Each box is minX, minY, minZ, maxX, maxY, maxZ in sixteenths of a block, for a block facing
     * north.
     */
    private static final Map<String, double[][]> BOXES = Map.ofEntries(
            Map.entry("atm", new double[][]{{1, 0, 3, 15, 16, 16}, {2, 5, 1, 14, 7, 3}}),
            Map.entry("shop_counter", new double[][]{{0, 0, 2, 16, 13, 16}, {0, 13, 0, 16, 16, 16}}),
            Map.entry("property_board", new double[][]{{7, 0, 7, 9, 8, 9}, {1, 8, 7, 15, 16, 9}}),
            Map.entry("professional_workbench", new double[][]{{0, 12, 0, 16, 16, 16}, {1, 0, 1, 15, 12, 15}}),
            Map.entry("bank_teller", new double[][]{{0, 0, 3, 16, 12, 16}, {0, 12, 3, 16, 16, 5}}),
            Map.entry("banker_terminal", new double[][]{{0, 0, 2, 16, 10, 16}, {3, 10, 9, 13, 16, 11}}),
            Map.entry("cash_drawer", new double[][]{{1, 0, 1, 15, 6, 15}}),
            Map.entry("card_terminal", new double[][]{{5, 0, 4, 11, 3, 12}, {5, 3, 9, 11, 6, 12}}),
            Map.entry("bank_deposit_safe", new double[][]{{1, 0, 1, 15, 16, 15}, {3, 10, 0, 13, 12, 1}}),
            Map.entry("bank_sign", new double[][]{{1, 3, 14, 15, 13, 16}}));
    /**
     * Filled on demand, with at most four entries per id, one per horizontal side.
     */
    private static final Map<String, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    public static VoxelShape get(String id, Direction facing) {
        double[][] boxes = BOXES.get(id);
        if (boxes == null) return Shapes.block();
        Direction side = facing.getAxis().isVertical() ? Direction.NORTH : facing;
        // If an entry somehow had no boxes, the reduce would be empty and the shape would fall
        // back to a full block.
        return SHAPES.computeIfAbsent(id + ":" + side.getName(), key -> Arrays.stream(boxes).map(b -> turn(b, side)).reduce(Shapes::or).orElseGet(Shapes::block));
    }

    /**
     * Rotates a box about the vertical axis. For the atm box 1,0,3 to 15,16,16, south gives x 1 to
     * 15 and z 0 to 13, and east gives x 0 to 13 and z 1 to 15.
     */
    private static VoxelShape turn(double[] b, Direction side) {
        return switch (side) {
            case SOUTH -> Block.box(16 - b[3], b[1], 16 - b[5], 16 - b[0], b[4], 16 - b[2]);
            case EAST -> Block.box(16 - b[5], b[1], b[0], 16 - b[2], b[4], b[3]);
            case WEST -> Block.box(b[2], b[1], 16 - b[3], b[5], b[4], 16 - b[0]);
            default -> Block.box(b[0], b[1], b[2], b[3], b[4], b[5]);
        };
    }

    private BankShapes() {
    }
}
