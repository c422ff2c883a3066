// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: only what CopainMods uses.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }
}
