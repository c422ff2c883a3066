/*
 * Declares every commerce block and item and the creative tab through NeoForge deferred registers,
 * and gives the facing machines their shared behaviour. Static fields are set up in text order:
 * the registers first, then the four machines, then one bank device per BankDevices.TYPES entry
 * and one note per BankNotes.VALUES entry, then the tab. register attaches the three registers to
 * the mod bus after letting ProfessionalCrafting add its entries. FacingMachineBlock routes
 * placement and use by its id string to CommerceService, CommerceNetwork or EstateService, each
 * wrapped by attempt so refusals reach chat.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.crafting.ProfessionalCrafting;
import be.dalbevo.copainmods.estate.EstateService;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Commerce and bank blocks, cards, bags and notes, and the creative tab "copainmods:copainmods". */
public final class CommerceBlocks {
    /**
     * Created before any field that registers into them, since static initialisers run in text
     * order.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("copainmods");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("copainmods");
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "copainmods");

    public static final DeferredBlock<FacingMachineBlock> ATM = machine("atm", metal());
    /**
     * Same blast resistance and piston rule as metal(), with wood sound and a lower hardness.
     */
    public static final DeferredBlock<FacingMachineBlock> COUNTER = machine("shop_counter", BlockBehaviour.Properties.of()
            .strength(2.5F, 1200F).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.BLOCK));
    /**
     * Without noOcclusion, and with no BankShapes entry, the vault is a full opaque block, with a
     * hardness far above metal().
     */
    public static final DeferredBlock<FacingMachineBlock> BANK_VAULT = machine("bank_vault", BlockBehaviour.Properties.of()
            .strength(50F, 1200F).sound(SoundType.METAL).pushReaction(PushReaction.BLOCK));
    public static final DeferredBlock<FacingMachineBlock> PROPERTY_BOARD = machine("property_board", BlockBehaviour.Properties.of()
            .strength(1.5F, 1200F).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.BLOCK));
    /**
     * Stack size one for cards and bags, so each stack carries a single serial in its custom data.
     */
    public static final DeferredItem<Item> BANK_CARD = ITEMS.registerSimpleItem("bank_card", new Item.Properties().stacksTo(1));
    public static final DeferredItem<Item> DEPOSIT_BAG = ITEMS.registerSimpleItem("bank_deposit_bag", new Item.Properties().stacksTo(1));
    /** One note item per denomination, id "bank_note_<value>" (BankNotes.itemId). */
    static final Map<Long, DeferredItem<Item>> NOTES = new LinkedHashMap<>();

    static {
        // The vault door type gets the door class and every other device type gets a Device
        // carrying its type id. metal() is called inside the supplier, once per block.
        for (String type : BankDevices.TYPES)
            ITEMS.registerSimpleBlockItem(BLOCKS.register(type, () -> type.equals("bank_vault_door")
                    ? new BankDevices.VaultDoor(metal()) : new BankDevices.Device(type, metal())));
        // Each note registers under the id that BankNotes.itemId builds, with a stack size of one
        // so every note keeps its own serial.
        for (long value : BankNotes.VALUES)
            NOTES.put(value, ITEMS.registerSimpleItem("bank_note_" + value, new Item.Properties().stacksTo(1)));
    }

    // Blank cards and notes are worthless without a serial issued by the ATM: they stay out of the tab.
    private static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("copainmods", () -> CreativeModeTab.builder()
            .title(Component.literal("CopainMods")).icon(() -> new ItemStack(ATM.get()))
            .displayItems((parameters, output) -> ITEMS.getEntries().stream()
                    .filter(i -> i != BANK_CARD && !NOTES.containsValue(i)).forEach(i -> output.accept(i.get())))
            .build());

    /**
     * Calling this also triggers the class's static registrations, which have to finish before the
     * registers are attached.
     */
    public static void register(IEventBus bus) {
        ProfessionalCrafting.init(); // its workbench joins BLOCKS and ITEMS before the registry events
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
    }

    private static BlockBehaviour.Properties metal() {
        // Records are keyed by position: pistons must not move these blocks.
        return BlockBehaviour.Properties.of().strength(3.5F, 1200F).sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.BLOCK);
    }

    /**
     * Registers a FacingMachineBlock under the id together with its block item. The same
     * Properties object is handed to the block supplier.
     */
    private static DeferredBlock<FacingMachineBlock> machine(String id, BlockBehaviour.Properties properties) {
        DeferredBlock<FacingMachineBlock> block = BLOCKS.register(id, () -> new FacingMachineBlock(id, properties));
        ITEMS.registerSimpleBlockItem(block);
        return block;
    }

    /** Runs a block action for a player; a refusal goes back to the player's chat. */
    public static void attempt(ServerPlayer p, Runnable action) {
        // Only IllegalArgumentException counts as a refusal: its message goes to the player's chat
        // and the action stops. Any other exception propagates.
        try { action.run(); } catch (IllegalArgumentException ex) { p.sendSystemMessage(Component.literal(ex.getMessage())); }
    }

    /** Horizontal block facing its placer, shaped by BankShapes. */
    public static class FacingMachineBlock extends Block {
        public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
        protected final String id;

        public FacingMachineBlock(String id, BlockBehaviour.Properties properties) {
            super(properties);
            this.id = id;
            // North by default, so a state always has a facing even before placement sets one.
            registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
        }

        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

        @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The opposite of the placer's horizontal look, so the block's front faces the player.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Vertical facings cannot occur with HORIZONTAL_FACING, so BankShapes always gets a
            // horizontal side here.
            return BankShapes.get(id, state.getValue(FACING));
        }

        // A counter or a vault belongs to its placer; a refused registration leaves the block unrecorded.
        @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            // Only the server records ownership. Other ids, including bank devices arriving
            // through super, fall to the empty default.
            if (!level.isClientSide && placer instanceof ServerPlayer p) attempt(p, () -> {
                switch (id) {
                    case "shop_counter" -> CommerceService.get(p.server).placeCounter(p, pos);
                    case "bank_vault" -> CommerceService.get(p.server).registerVault(p, pos);
                    default -> { }
                }
            });
        }

        @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Each id opens its own page. Pages sent through CommerceNetwork are keyed by
            // CommerceService.key for the block position.
            if (player instanceof ServerPlayer p) attempt(p, () -> {
                switch (id) {
                    case "atm" -> CommerceNetwork.open(p, "bank", CommerceService.key(p, pos));
                    case "shop_counter" -> CommerceNetwork.open(p, "players", CommerceService.key(p, pos));
                    case "bank_vault" -> CommerceNetwork.open(p, "bankvault", CommerceService.key(p, pos));
                    case "property_board" -> EstateService.open(p, pos);
                    default -> { }
                }
            });
            // Returned on both sides whether or not the action was refused, so the click is always
            // consumed.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }

    private CommerceBlocks() {
    }
}
