// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: only what CopainMods uses.
package net.minecraft.world.level.block;

/**
 * Only a name here; Minecraft's holds volume, pitch and sounds.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType METAL = new SoundType("metal");
    private final String name;

    public SoundType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
