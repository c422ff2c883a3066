// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: only what CopainMods uses.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
