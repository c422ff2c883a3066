// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory: only what CopainMods uses.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
