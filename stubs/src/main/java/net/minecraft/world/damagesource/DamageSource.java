// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: only what CopainMods uses.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Set<TagKey<DamageType>> tags;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Set<TagKey<DamageType>> tags, Entity causingEntity) {
        this.type = type;
        // Tags are fixed here, not read from the registry.
        this.tags = Set.copyOf(tags);
        this.causingEntity = causingEntity;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    public boolean is(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    public Entity getEntity() {
        return causingEntity;
    }
}
