// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ExplosionEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;

    protected ExplosionEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    /** The blocks and entities the explosion is about to hit; listeners may remove some. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;
        private final List<Entity> affectedEntities;

        public Detonate(Level level, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
            super(level);
            // Removals show only through these getters because the lists are copies, whereas
            // NeoForge's getters return the explosion's own lists.
            this.affectedBlocks = new ArrayList<>(affectedBlocks);
            this.affectedEntities = new ArrayList<>(affectedEntities);
        }

        public List<BlockPos> getAffectedBlocks() { return affectedBlocks; }
        public List<Entity> getAffectedEntities() { return affectedEntities; }
    }
}
