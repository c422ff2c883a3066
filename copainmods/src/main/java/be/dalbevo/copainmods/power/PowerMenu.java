/*
 * Server-side menu for a power device that passes the device's state to the client through 64
 * integer data slots, each used for 16 bits, so an int takes two slots and a long four, low half
 * first. On the server every read queries the block entity live. On the client a plain 64-slot
 * store receives the synced values, and the accessor methods put them back together. Button clicks
 * from the screen reach clickMenuButton, which checks reach and permissions before changing the
 * device or opening commerce screens.
 */
package be.dalbevo.copainmods.power;

import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommerceService;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class PowerMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    public final BlockPos pos;
    /**
     * On the server this is a live view of the device and on the client a synced copy. The layout
     * is 0 kind, 1 enabled, 2-7 rates, 8-23 stored, capacity, delivered and transported, 24-31
     * client UUID, 32-33 flags, 34-35 FE per kWh, 36-43 counters, 44-45 transport rate, 46-47
     * status and owner, 48-59 period totals, and 60-63 commerce flags and a count.
     */
    private final ContainerData data;

    public PowerMenu(int id, Inventory inventory, BlockPos pos) {
        super(PowerModule.MENU.get(), id);
        this.inventory = inventory;
        this.pos = pos;
        this.data = inventory.player.level().isClientSide
                ? new SimpleContainerData(64)
                : new ContainerData() {
            @Override
            public int get(int i) {
                // Every slot reads 0 once the block entity is gone or replaced.
                if (!(inventory.player.level().getBlockEntity(pos) instanceof PowerDevice d)) return 0;
                // Branches run from the highest indexes down, so each range test needs only a
                // lower bound.
                if (i >= 60) return switch (i) {
                    case 60 -> d.commercial() ? 1 : 0;
                    case 61 -> d.billingSuspended() ? 1 : 0;
                    case 62 -> d.distribution() ? 1 : 0;
                    // Slot 63 holds the grid's meter count for a distribution device on a server
                    // level, otherwise the device's line count.
                    default -> d.distribution() && d.getLevel() instanceof ServerLevel serverLevel ? PowerGrid.localMeters(serverLevel, d).size() : d.lines().size();
                };
                if (i >= 48) {
                    // Example: slot 50 gives field (50-48)/4 = 0 and shift (50-48)%4*16 = 32, so
                    // it carries bits 32 to 47 of the daily figure.
                    int field = (i - 48) / 4;
                    long value = switch (field) {
                        case 0 -> d.kind.role == PowerKind.Role.INJECTION ? d.dailyInjected() : d.dailyDelivered();
                        case 1 -> d.dailyTransported();
                        default -> d.monthlyDelivered();
                    };
                    return (int) (value >>> ((i - 48) % 4 * 16)) & 0xffff;
                }
                // 0 when power is disabled in the config or on the device, 1 when enabled but not
                // supplied by the grid, 2 when supplied.
                if (i == 46) {
                    return PowerConfig.ENABLED.get() && d.enabled()
                            ? inventory.player.level() instanceof ServerLevel server && PowerGrid.supplied(server, d) ? 2 : 1
                            : 0;
                }
                if (i == 47) return d.owner() == null ? 0 : 1;
                // Slots 44 and 45 hold the low and high halves of the transport rate.
                if (i >= 44) return d.transportRate() >>> ((i - 44) * 16) & 0xffff;
                if (i >= 36) {
                    // Slots 36-39 carry the injected total and 40-43 the dissipated total.
                    long value = i < 40 ? d.injected() : d.dissipated();
                    return (int) (value >>> ((i - 36) % 4 * 16)) & 0xffff;
                }
                if (i >= 34) return PowerConfig.FE_PER_KWH.get() >>> ((i - 34) * 16) & 0xffff;
                // Checked before the i >= 24 range, which would otherwise take slots 32 and 33.
                if (i == 32) return d.client() == null ? 0 : 1;
                if (i == 33) return d.allowed(inventory.player) ? 1 : 0;
                if (i >= 24) {
                    var client = d.client();
                    // With no client, all eight slots read 0, and slot 32 reports presence
                    // separately.
                    long value = client == null
                            ? 0
                            : i < 28 ? client.getMostSignificantBits() : client.getLeastSignificantBits();
                    return (int) (value >>> ((i - 24) % 4 * 16)) & 0xffff;
                }
                if (i == 0) return d.kind.ordinal();
                if (i == 1) return d.enabled() ? 1 : 0;
                if (i < 8) {
                    int field = (i - 2) / 2;
                    int value = switch (field) {
                        case 0 -> d.inputRate();
                        case 1 -> d.outputRate();
                        default -> d.kind.rate;
                    };
                    // For example, slot 3 is field 0 with shift 16, the high half of the input
                    // rate.
                    return value >>> ((i - 2) % 2 * 16) & 0xffff;
                }
                int field = (i - 8) / 4;
                long value = switch (field) {
                    case 0 -> d.buffer.stored();
                    case 1 -> d.buffer.capacity();
                    case 2 -> d.delivered();
                    case 3 -> d.transported();
                    default -> 0;
                };
                return (int) (value >>> ((i - 8) % 4 * 16)) & 0xffff;
            }

            @Override
            public void set(int i, int v) {
            }

            @Override
            public int getCount() {
                return 64;
            }
        };
        // Registers all 64 slots for syncing; the client copy fills as updates arrive.
        addDataSlots(data);
    }

    /**
     * Field 0 is today's injected or delivered total depending on the role, 1 is today's
     * transported total and 2 the monthly delivered total.
     */
    public long period(int field) {
        long value = 0;
        for (int i = 0; i < 4; i++) value |= (long) (data.get(48 + field * 4 + i) & 0xffff) << (i * 16);
        return value;
    }

    public int fePerKwh() {
        // Never below 1, so it gives 1 before the first sync while both slots are still 0.
        return Math.max(1, data.get(34) & 0xffff | (data.get(35) & 0xffff) << 16);
    }
    public long counter(int field) {
        // Only field 0 (injected) and field 1 (dissipated) exist.
        if (field < 0 || field > 1) throw new IllegalArgumentException();
        long value = 0;
        for (int i = 0; i < 4; i++) value |= (long) (data.get(36 + field * 4 + i) & 0xffff)
                << (i * 16);
        return value;
    }
    public int transportRate() {
        return data.get(44) & 0xffff | (data.get(45) & 0xffff) << 16;
    }

    public PowerKind kind() {
        // Un index hors bornes retombe sur le premier ou le dernier type connu.
        int index = number(0);
        return PowerKind.values()[Math.clamp(index, 0, PowerKind.values().length - 1)];
    }
    public int number(int i) {
        return data.get(i);
    }

    /**
     * Field 0 is the input rate, 1 the output rate and 2 the rate of the device's kind.
     */
    public int rate(int field) {
        return data.get(2 + field * 2) & 0xffff | (data.get(3 + field * 2) & 0xffff) << 16;
    }

    /**
     * Fields 0-3 are stored energy, capacity, and the delivered and transported totals.
     */
    public long amount(int field) {
        long n = 0;
        for (int i = 0; i < 4; i++) n |= (long) (data.get(8 + field * 4 + i) & 0xffff) << (i * 16);
        return n;
    }

    @Override
    public boolean stillValid(Player player) {
        // The player must be within 8 blocks of the block centre (64 is 8 squared), and the device
        // must still be present and viewable by that player.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64
                && player.level().getBlockEntity(pos) instanceof PowerDevice d
                && d.canView(player);
    }

    public UUID client() {
        // Slot 32 flags whether a client is set; without one this returns null.
        if (number(32) == 0) return null;
        long hi = 0;
        long lo = 0;
        for (int i = 0; i < 4; i++) {
            hi |= (long) (number(24 + i) & 0xffff) << (i * 16);
            lo |= (long) (number(28 + i) & 0xffff) << (i * 16);
        }
        return new UUID(hi, lo);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Only the server acts, and the stillValid check guarantees the cast below finds a
        // PowerDevice.
        if (!stillValid(player) || player.level().isClientSide) return false;
        var device = (PowerDevice) player.level().getBlockEntity(pos);
        // Button 5 opens the lines screen, 8 its settings and 7 its meters, the last only for
        // distribution devices; the position travels as its packed long.
        if ((button == 5 || button == 8 || button == 7 && device.distribution()) && player instanceof ServerPlayer serverPlayer) {
            try {
                CommerceNetwork.open(serverPlayer, "powerlines", Long.toString(pos.asLong()) + (button == 8 ? "||settings" : button == 7 ? "||meters" : ""));
                return true;
            } catch (IllegalArgumentException ex) {
                serverPlayer.displayClientMessage(Component.literal(ex.getMessage()), true);
                return false;
            }
        }
        // Button 4 opens a consumer device's contract, but only within 6 blocks (36 is 6 squared),
        // closer than the 8 blocks stillValid allows.
        if (button == 4 && device.consumer() && player instanceof ServerPlayer serverPlayer) {
            if (!CommerceService.get(serverPlayer.server).available()) return false;
            try {
                if (serverPlayer.distanceToSqr(pos.getCenter()) > 36)
                    throw new IllegalArgumentException("Rapproche-toi de la borne pour consulter le contrat.");
                // Closes this menu before the contract screen opens.
                serverPlayer.closeContainer();
                CommerceNetwork.open(serverPlayer, "powercontract", Long.toString(pos.asLong()));
                return true;
            } catch (IllegalArgumentException ex) {
                serverPlayer.displayClientMessage(Component.literal(ex.getMessage()), true);
                return false;
            }
        }
        // Every button below requires the player to be allowed on the device.
        if (!device.allowed(player)) return false;
        if (button == 0) {
            device.toggle();
            return true;
        }
        if (!device.consumer()) return false;
        // Client changes are refused while billing is active for the device.
        if (PowerBilling.active(device)) return false;
        if (button == 2) {
            device.client(null);
            return true;
        }
        if (button == 1) {
            // Candidates are online players other than the owner, sorted by UUID so the cycle
            // order stays stable.
            List<UUID> clients = player.getServer().getPlayerList().getPlayers().stream().map(Entity::getUUID)
                    .filter(id -> !id.equals(device.owner())).sorted().toList();
            if (clients.isEmpty()) return false;
            // indexOf gives -1 when the current client is unset or offline, so the cycle restarts
            // at the first entry; with [A, B, C] and client C, index 2 wraps to 0 and picks A.
            var index = clients.indexOf(device.client());
            device.client(clients.get((index + 1) % clients.size()));
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int i) {
        // The menu has no item slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
