// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only what CopainMods uses.
package net.minecraft.world.effect;

public class MobEffects {
}
