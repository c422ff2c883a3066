// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: only what CopainMods uses.
package net.minecraft.world.phys;

public class Vec3 {
}
