// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what CopainMods uses.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health;
    private float maxHealth = 20.0F;
    private BlockPos sleepingPos;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();

    protected LivingEntity(Level level) {
        super(level);
        health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, maxHealth);
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /**
     * Replaces any same effect; Minecraft merges the two.
     */
    public boolean addEffect(MobEffectInstance effect) {
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
    }

    public void stopSleeping() {
        sleepingPos = null;
    }

    /**
     * Always empty here; Minecraft returns the main-hand stack.
     */
    public ItemStack getMainHandItem() {
        return ItemStack.EMPTY;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }
}
