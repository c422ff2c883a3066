// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: only what CopainMods uses.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
