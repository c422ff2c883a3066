// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability: only what CopainMods uses.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A capability looked up at a block position; providers are registered per block entity type. */
public final class BlockCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<BlockEntityType<?>, ICapabilityProvider<? super BlockEntity, C, T>> providers = new ConcurrentHashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (BlockCapability<T, C>) REGISTRY.computeIfAbsent(name, id -> new BlockCapability<>(id, typeClass, contextClass));
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public ResourceLocation name() { return name; }
    public Class<T> typeClass() { return typeClass; }
    public Class<C> contextClass() { return contextClass; }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        // A second provider for the same type replaces the first here; NeoForge keeps all of them
        // and uses the first non-null result.
        providers.put(type, (ICapabilityProvider<? super BlockEntity, C, T>) (ICapabilityProvider<?, C, T>) provider);
    }

    /** The capability of the block entity at {@code pos}, or null when none is provided. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        BlockEntity entity = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        if (entity == null) return null;
        // The state argument is ignored here and only block entity providers count; NeoForge also
        // consults providers registered on the block.
        ICapabilityProvider<? super BlockEntity, C, T> provider = providers.get(entity.getType());
        return provider == null ? null : provider.getCapability(entity, context);
    }
}
