/*
 * Registers the power blocks, their items, one block entity type and the device menu under the
 * copainmods namespace, with one block per PowerKind, and connects the power system to the mod and
 * game event buses. The static loop fills DEVICES first, and the block entity type's supplier
 * later binds every device block to PowerDevice. register attaches the deferred registers, config,
 * capability and creative tab listeners to the given bus, while grid ticking, shutdown, commands
 * and break protection go on the global NeoForge bus.
 */
package be.dalbevo.copainmods.power;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PowerModule {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("copainmods");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("copainmods");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "copainmods");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "copainmods");
    /**
     * Keyed by kind, it holds deferred holders, so the blocks themselves exist only once
     * registration has run.
     */
    public static final Map<PowerKind, DeferredBlock<PowerBlock>> DEVICES =
            new EnumMap<>(PowerKind.class);

    static {
        // Each kind gets a block registered under its id plus a plain block item, all with
        // hardness 3.5 and blast resistance 1200.
        for (var kind : PowerKind.values()) {
            // Les câbles utilisent PowerCableBlock, les autres équipements PowerBlock.
            var block = BLOCKS.register(kind.id, () -> kind.role == PowerKind.Role.CABLE
                    ? new PowerCableBlock(kind, BlockBehaviour.Properties.of()
                    .strength(3.5F, 1200F).sound(SoundType.METAL))
                    : new PowerBlock(kind, BlockBehaviour.Properties.of()
                    .strength(3.5F, 1200F).sound(SoundType.METAL)));
            DEVICES.put(kind, block);
            ITEMS.registerSimpleBlockItem(block);
        }
    }

    /**
     * The supplier runs only when the registry fires, by which time every device block from the
     * static loop is in DEVICES; build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PowerDevice>> DEVICE =
            ENTITIES.register("power_device", () -> BlockEntityType.Builder.of(PowerDevice::new,
                    DEVICES.values().stream().map(Supplier::get).toArray(Block[]::new)).build(null));
    /**
     * On the client the menu is built from a block position read from the extra data sent with the
     * open request.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PowerMenu>> MENU =
            MENUS.register("power_device", () -> IMenuTypeExtension.create((id, inventory, data) ->
                    new PowerMenu(id, inventory, data.readBlockPos())));

    public static void register(IEventBus bus, ModContainer container) {
        // Registers the PowerChunks ticket controller on the given bus.
        bus.addListener((RegisterTicketControllersEvent e) -> e.register(PowerChunks.TICKETS));
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        // Server-scoped config stored as copainpower-server.toml.
        container.registerConfig(ModConfig.Type.SERVER, PowerConfig.SPEC, "copainpower-server.toml");
        // Exposes the energy storage capability for each side by delegating to the device's
        // energyPort.
        bus.addListener((RegisterCapabilitiesEvent e) -> e.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK, DEVICE.get(),
                (device, side) -> device.energyPort(side)));
        bus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // Every entry of ITEMS goes into the tab whose id is copainmods:copainmods, and no
            // other tab.
            if (e.getTabKey().location().toString().equals("copainmods:copainmods"))
                ITEMS.getEntries().forEach(i -> e.accept(i.get()));
        });
        // Game-bus listeners handle grid ticking, grid shutdown after the server stops, and
        // command registration.
        NeoForge.EVENT_BUS.addListener(PowerGrid::tick);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> PowerGrid.close(e.getServer()));
        NeoForge.EVENT_BUS.addListener(PowerCommands::register);
        // Cancels a device break when the player is not allowed or billing is active, and tells
        // the player which case applied.
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
            var blockEntity = e.getLevel().getBlockEntity(e.getPos());
            if (blockEntity instanceof PowerDevice d && (!d.allowed(e.getPlayer())
                    || PowerBilling.active(d))) {
                e.setCanceled(true);
                // The billing message wins when both conditions hold.
                e.getPlayer().displayClientMessage(Component.literal(PowerBilling.active(d)
                        ? "Résilie le contrat fournisseur avant de démonter cette borne."
                        : "Équipement électrique protégé : propriétaire requis."), true);
            }
        });
    }

    /**
     * Static holder only, never instantiated.
     */
    private PowerModule() {
    }
}
