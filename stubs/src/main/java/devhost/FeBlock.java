// The dev host's outside FE machines (not a stand-in of any one mod): devhost:fe_source gives FE without limit, like a creative
// generator, and devhost:fe_consumer takes it, like a machine; both expose Capabilities.EnergyStorage.BLOCK and tell a player who uses them their count.
package devhost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Two blocks share one block-entity type, Machine, which register hands out as its own energy
 * capability on every side. The block holding it sets the direction: under SOURCE, extracting
 * grants any non-negative amount asked and receiving grants zero; under CONSUMER, the reverse.
 * Each non-simulated transfer adds to moved, which is saved under "moved" and reported to a player
 * who uses the block server-side.
 */
public final class FeBlock extends Block implements EntityBlock {
    public static final FeBlock SOURCE = new FeBlock(true), CONSUMER = new FeBlock(false);
    static final BlockEntityType<Machine> TYPE = BlockEntityType.Builder.of(Machine::new, SOURCE, CONSUMER).build(null);
    private final boolean source;

    private FeBlock(boolean source) { super(BlockBehaviour.Properties.of().strength(1.5F)); this.source = source; }

    /** Blocks, items, block entity type and FE capability, registered by the dev host at load (not by the mod). */
    static void register() {
        for (FeBlock block : new FeBlock[]{SOURCE, CONSUMER}) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("devhost", block.source ? "fe_source" : "fe_consumer");
            Registry.register(BuiltInRegistries.BLOCK, id, block);
            Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        }
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("devhost", "fe_machine"), TYPE);
        new RegisterCapabilitiesEvent().registerBlockEntity(Capabilities.EnergyStorage.BLOCK, TYPE, (machine, side) -> machine);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Machine(pos, state); }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof Machine m)
            player.displayClientMessage(Component.literal(source ? "FE source: " + m.moved + " FE given" : "FE consumer: " + m.moved + " FE received"), false);
        return InteractionResult.SUCCESS;
    }

    /** The FE store: a source gives what is asked, a consumer takes what it is offered; {@code moved} counts it (saved). */
    public static final class Machine extends BlockEntity implements IEnergyStorage {
        public long moved;

        public Machine(BlockPos pos, BlockState state) { super(TYPE, pos, state); }
        private boolean source() { return getBlockState().getBlock() == SOURCE; }

        @Override public int receiveEnergy(int amount, boolean simulate) { return take(!source(), amount, simulate); }
        @Override public int extractEnergy(int amount, boolean simulate) { return take(source(), amount, simulate); }
        private int take(boolean allowed, int amount, boolean simulate) {
            int n = allowed ? Math.max(0, amount) : 0;
            if (!simulate) moved += n;
            return n;
        }
        @Override public int getEnergyStored() { return source() ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE, moved); }
        @Override public int getMaxEnergyStored() { return Integer.MAX_VALUE; }
        @Override public boolean canExtract() { return source(); }
        @Override public boolean canReceive() { return !source(); }

        @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { tag.putLong("moved", moved); }
        @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { moved = tag.getLong("moved"); }
    }
}
