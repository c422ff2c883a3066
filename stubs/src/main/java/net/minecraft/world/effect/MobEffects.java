// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only what CopainMods uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> SLOW_FALLING = Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL, 15978425));

    private MobEffects() {
    }
}
