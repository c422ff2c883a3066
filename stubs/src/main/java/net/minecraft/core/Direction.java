// Stand-in for Minecraft's net.minecraft.core.Direction: only what CopainMods uses.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    public enum Axis {
        X, Y, Z;
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
    }

    private final int stepX, stepY, stepZ;

    Direction(int x, int y, int z) { stepX = x; stepY = y; stepZ = z; }
    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public static Direction byName(String name) {
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }
    @Override public String toString() { return getName(); }
}
