// Stand-in for Minecraft's net.minecraft.world.entity.monster.Monster: only what CopainMods uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Monster extends LivingEntity {
    protected Monster(Level level) {
        super(level);
    }
}
