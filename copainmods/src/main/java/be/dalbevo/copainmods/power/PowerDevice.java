/*
 * Block entity for one power device whose behaviour is chosen by the PowerKind of its block:
 * injection stations pull FE from neighbouring foreign storages into a buffer, and consumer meters
 * and terminals push buffered FE out to them, subject to ownership, the enabled switch, billing
 * permission and grid supply. Each transfer feeds a PowerFlowMeter for rates and lifetime, daily
 * and monthly counters. Daily and monthly totals roll over on the real UTC clock inside period(),
 * while smart-meter delivery is capped per game tick from the subscription. Configuration changes
 * go through changed(), which also refreshes capabilities, PowerGrid and PowerLines. All state
 * except the tick budget and billingSuspended is written to NBT and restored with clamping.
 */
package be.dalbevo.copainmods.power;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.power.energy.PowerBuffer;
import be.dalbevo.copainmods.power.energy.PowerFlowMeter;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class PowerDevice extends BlockEntity implements MenuProvider {
    public final PowerKind kind;
    public final PowerBuffer buffer;
    /**
     * Random until loadAdditional restores the saved id; a save without one gets a fresh random id
     * on load.
     */
    private UUID deviceId = UUID.randomUUID();
    private boolean commercial;
    private boolean billingSuspended;
    private UUID owner;
    private UUID client;
    private boolean enabled = true;
    /**
     * Line ids this device is wired to: up to 8 for an injection station, at most one for other
     * kinds, in insertion order.
     */
    private final Set<UUID> lines = new LinkedHashSet<>();
    /**
     * Zero means no subscription chosen, so the getter falls back to the full kind rate.
     */
    private int subscription;
    private boolean distribution;
    private String building = "";
    private String profile = "PARTICULIER";
    private long injected;
    private long delivered;
    private long transported;
    private long dissipated;
    /**
     * Game tick to which deliveryThisTick belongs; the minimum value makes the first deliverable()
     * call reset the count.
     */
    private long deliveryTick = Long.MIN_VALUE;
    private int deliveryThisTick;
    private long dailyInjected;
    private long dailyDelivered;
    private long dailyTransported;
    private long monthlyDelivered;
    /**
     * -1 matches no real day or month, so the first period() call after creation or an old save
     * resets the period counters.
     */
    private long utcDay = -1L;
    private long utcMonth = -1L;
    private final PowerFlowMeter flow = new PowerFlowMeter();

    public UUID deviceId(){return deviceId;}
    public boolean commercial(){return commercial;}
    public void commercial(boolean value){commercial = value; setChanged();}
    public boolean billingSuspended(){return billingSuspended;}
    public void billingSuspended(boolean value){billingSuspended = value;}
    /**
     * Only a terminal can act as distribution; the flag is ignored for other kinds.
     */
    public boolean distribution(){return kind.role == PowerKind.Role.TERMINAL && distribution;}
    /**
     * A smart meter is always a consumer; a terminal is one only when it is not in distribution
     * mode.
     */
    public boolean consumer(){return kind.role == PowerKind.Role.SMART_METER || kind.role == PowerKind.Role.TERMINAL && !distribution;}
    public boolean networkSource(){return kind.source() || distribution();}
    public boolean networkSink(){return kind.role == PowerKind.Role.SMART_METER || kind.role == PowerKind.Role.BATTERY || kind.role == PowerKind.Role.TERMINAL && !distribution;}
    /**
     * A blank name falls back to the kind label.
     */
    public String building(){return building.isBlank() ? kind.label : building;}
    public String profile(){return profile;}

    public void building(String value){
        if(kind.role != PowerKind.Role.SMART_METER) throw new IllegalArgumentException("Compteur de bâtiment requis.");
        // The name goes through PowerLines.label with a limit of 64.
        building = PowerLines.label(value, 64);
        changed();
    }

    public void profile(String value){
        if(kind.role != PowerKind.Role.SMART_METER) throw new IllegalArgumentException("Compteur de bâtiment requis.");
        // Only these five profile names are accepted; anything else, including null, is rejected
        // before the field changes.
        if(!Set.of("PARTICULIER","COMMERCE","PROFESSIONNEL","INDUSTRIEL","SERVICE_PUBLIC").contains(value)) throw new IllegalArgumentException("Profil de bâtiment invalide.");
        profile = value;
        changed();
    }

    public void distribution(boolean value){
        if(kind.role != PowerKind.Role.TERMINAL) throw new IllegalArgumentException("Borne requise.");
        // A terminal with an active billing contract cannot become a distribution point; switching
        // back to consumer mode is always allowed.
        if(value && PowerBilling.active(this)) throw new IllegalArgumentException("Résilie le contrat direct avant de convertir la borne en distribution.");
        distribution = value;
        changed();
    }
    /**
     * Marks the entity dirty and, on the server, drops cached capabilities at this position so
     * energyPort is requested again, makes PowerGrid recompute, and records the device in the
     * PowerLines registry.
     */
    private void changed(){
        setChanged();
        if(level instanceof ServerLevel s){s.invalidateCapabilities(worldPosition); PowerGrid.changed(s); PowerLines.get(s.getServer()).remember(this);}
    }
    /**
     * Returns an immutable copy, so callers cannot change the wiring without connect/disconnect.
     */
    public Set<UUID> lines(){return Set.copyOf(lines);}
    /**
     * The stored value is capped by the kind rate; for example a rate of 200 with subscription 0
     * gives 200, and with subscription 150 gives 150.
     */
    public int subscription(){return subscription > 0 ? Math.min(subscription, kind.rate) : kind.rate;}

    public void subscription(int value){
        // Valid for consumers and distribution terminals, with a value from 1 to kind.rate
        // inclusive.
        if(!consumer() && !distribution() || value < 1 || value > kind.rate) throw new IllegalArgumentException("Abonnement hors limites de la borne.");
        subscription = value; setChanged();
    }

    public void connect(UUID id){
        if(kind.role != PowerKind.Role.INJECTION && kind.role != PowerKind.Role.TERMINAL && kind.role != PowerKind.Role.METER && kind.role != PowerKind.Role.SMART_METER) throw new IllegalArgumentException("Raccorde une station, une borne ou un compteur.");
        // A station reconnecting an id it already holds is allowed even at 8 lines, because the
        // set ignores the duplicate.
        if(kind.role == PowerKind.Role.INJECTION){if(!lines.contains(id) && lines.size() >= 8) throw new IllegalArgumentException("Maximum 8 lignes par station.");}
        else lines.clear();
        lines.add(id); changed();
    }
    public void disconnect(UUID id){lines.remove(id); changed();}
    public UUID client(){return client;}
    /**
     * The owner, anyone allowed() admits, and the billed client may view; only allowed() players
     * get full access elsewhere.
     */
    public boolean canView(Player player){return allowed(player) || client != null && client.equals(player.getUUID());}
    public void client(UUID value){if(!consumer()) throw new IllegalStateException("Compteur client requis"); client = value; setChanged();}

    /**
     * Caps a requested amount to the smart meter's remaining budget for the current game tick;
     * every other kind passes the request through, floored at zero.
     */
    private int deliverable(int requested){
        if(kind.role != PowerKind.Role.SMART_METER) return Math.max(0, requested);
        long tick = now();
        if(tick != deliveryTick){deliveryTick = tick; deliveryThisTick = 0;}
        int interval = PowerConfig.INTERVAL.get();
        // The subscription is spread over INTERVAL ticks, with the remainder handed out one unit
        // per tick at the start of each interval. Example: subscription 250 and interval 20 give
        // 12 per tick plus 1 on ticks whose position in the interval is below 10, so 10×13 + 10×12
        // = 250 per interval.
        int budget = subscription() / interval + (Math.floorMod(tick, interval) < subscription() % interval ? 1 : 0);
        return Math.max(0, Math.min(requested, budget - deliveryThisTick));
    }
    private void period(){
        // Day number since the Unix epoch, based on wall-clock time rather than game time.
        long day = System.currentTimeMillis() / 86_400_000L;
        LocalDate date = LocalDate.now(ZoneOffset.UTC);
        // Year × 12 + month gives consecutive numbers across a year boundary, e.g. December is
        // Y×12+12 and the next January is Y×12+13.
        long month = date.getYear() * 12L + date.getMonthValue();
        if(day != utcDay){utcDay = day; dailyTransported = 0L; dailyDelivered = 0L; dailyInjected = 0L; setChanged();}
        if(month != utcMonth){utcMonth = month; monthlyDelivered = 0L; setChanged();}
    }
    /** Volume FE entré dans le réseau depuis la production, jour UTC. */
    public long dailyInjected(){period(); return dailyInjected;}
    /**
     * Adds to both the lifetime and daily injection counters through PowerBuffer.addCounter after
     * rolling the period.
     */
    private void recordInjection(int amount){period(); injected = PowerBuffer.addCounter(injected, amount); dailyInjected = PowerBuffer.addCounter(dailyInjected, amount);}

    private void recordDelivery(int amount){
        // The deliverable(0) call rolls the tick window first, so this amount counts against the
        // current tick rather than being cleared by a later reset.
        if(kind.role == PowerKind.Role.SMART_METER){deliverable(0); deliveryThisTick += amount;}
        period(); delivered = PowerBuffer.addCounter(delivered, amount); dailyDelivered = PowerBuffer.addCounter(dailyDelivered, amount); monthlyDelivered = PowerBuffer.addCounter(monthlyDelivered, amount);
    }
    public long dailyDelivered(){period(); return dailyDelivered;}
    public long dailyTransported(){period(); return dailyTransported;}
    public long monthlyDelivered(){period(); return monthlyDelivered;}

    public PowerDevice(BlockPos pos, BlockState state) {
        super(PowerModule.DEVICE.get(), pos, state);
        // The block must be a PowerBlock; its kind fixes the buffer size and rate for the entity's
        // lifetime.
        kind = ((PowerBlock) state.getBlock()).kind;
        // New terminals start in distribution mode; loadAdditional then replaces this with the
        // saved flag.
        distribution = kind.role == PowerKind.Role.TERMINAL;
        buffer = new PowerBuffer(kind.capacity, kind.rate);
    }

    public UUID owner() {
        return owner;
    }

    public boolean enabled() {
        return enabled;
    }

    public long injected() {
        return injected;
    }

    public long delivered() {
        return delivered;
    }

    public long transported() {
        return transported;
    }

    public long dissipated() {
        return dissipated;
    }
    /**
     * All three rates read zero while the device or the power system is disabled, even if the
     * meter holds recent samples.
     */
    public int inputRate(){return enabled && PowerConfig.ENABLED.get() ? flow.input(now()) : 0;}
    public int outputRate(){return enabled && PowerConfig.ENABLED.get() ? flow.output(now()) : 0;}
    public int transportRate(){return enabled && PowerConfig.ENABLED.get() ? flow.transport(now()) : 0;}
    public void countNetworkInput(int amount){flow.record(now(), amount, 0L, 0L);}
    public void countNetworkOutput(int amount){flow.record(now(), 0L, amount, 0L);}
    public void assign(UUID owner) {
        // The owner can be set only once; assigning the same owner again is accepted.
        if (this.owner != null && !this.owner.equals(owner)) throw new IllegalStateException("Propriétaire déjà défini");
        this.owner = owner;
        setChanged();
        if (level instanceof ServerLevel s) {
            PowerGrid.changed(s);
            // Cables rebuild their connection state when the owner changes.
            if(getBlockState().getBlock() instanceof PowerCableBlock cable) cable.refresh(s, worldPosition);
            s.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
    }

    public boolean allowed(Player player) {
        // An unowned device is open to everyone; otherwise only the owner or a player with
        // permission level 2 or higher is allowed.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    public void toggle() {
        enabled = !enabled;
        if (level != null) {
            // The block's ACTIVE property mirrors enabled, and invalidating the capabilities makes
            // neighbours ask energyPort again.
            level.setBlock(worldPosition, getBlockState().setValue(PowerBlock.ACTIVE, enabled), 3);
            level.invalidateCapabilities(worldPosition);
            if(level instanceof ServerLevel s) PowerGrid.changed(s);
        }
        setChanged();
    }

    /**
     * Game time, or zero before the entity is attached to a level.
     */
    private long now() {
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Called for FE passing through this device: the amount goes to the daily and lifetime
     * transport counters and the flow meter, the loss only to the dissipated total.
     */
    public void countTransport(long amount, long loss) {
        period();
        dailyTransported = PowerBuffer.addCounter(dailyTransported, amount);
        flow.record(now(), 0L, 0L, amount);
        transported = PowerBuffer.addCounter(transported, amount);
        dissipated = PowerBuffer.addCounter(dissipated, loss);
        setChanged();
    }
    public IEnergyStorage energyPort(Direction side) {
        // Kinds with no capacity expose no FE capability.
        if (kind.capacity == 0L) return null;
        return new IEnergyStorage() {
            private boolean available() {
                // Transfers need a server level, a live owned and enabled device, the global
                // switch, billing permission, and, for consumers and distribution terminals,
                // supply from PowerGrid.
                return level instanceof ServerLevel server && !isRemoved() && owner != null && enabled && PowerConfig.ENABLED.get() && PowerBilling.permitted(PowerDevice.this) && (!consumer() && !distribution() || PowerGrid.supplied(server, PowerDevice.this));
            }
            @Override public int receiveEnergy(int request, boolean simulate) {
                if (!available() || !canReceive()) return 0;
                int n = buffer.receive(request, simulate, now());
                // Counters change only on real transfers, never on simulation.
                if (!simulate && n > 0) { flow.record(now(), n, 0L, 0L); recordInjection(n); setChanged(); }
                return n;
            }
            @Override public int extractEnergy(int request, boolean simulate) {
                if (!available() || !canExtract()) return 0;
                // The request is cut to the smart-meter tick budget before the buffer is touched.
                int n = buffer.extract(deliverable(request), simulate, now());
                if (!simulate && n > 0) { flow.record(now(), 0L, n, 0L); recordDelivery(n); setChanged(); }
                return n;
            }
            // Buffer values are longs and are clamped to int for the FE interface.
            @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, buffer.stored()); }
            @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, buffer.capacity()); }
            @Override public boolean canExtract() { return consumer() || kind.role == PowerKind.Role.BATTERY; }
            @Override public boolean canReceive() { return kind.source(); }
        };
    }
    /**
     * Called periodically: samples the flow meter, settles billing for consumers every 100 game
     * ticks even while disabled or unowned, then exchanges FE with each loaded non-PowerDevice
     * neighbour.
     */
    public void exchangeExternal(){
        flow.sample(now());
        if(consumer() && now() % 100L == 0L) PowerBilling.settle(this);
        if(!enabled || owner == null || !(level instanceof ServerLevel server)) return;
        if(consumer() && (!PowerGrid.supplied(server, this) || !PowerBilling.permitted(this))) return;
        for(Direction side : Direction.values()){
            BlockPos other = worldPosition.relative(side);
            // Neighbours that are also PowerDevices are skipped here, and chunks that are not
            // loaded are never touched.
            if(!server.hasChunkAt(other) || server.getBlockEntity(other) instanceof PowerDevice) continue;
            IEnergyStorage external = server.getCapability(Capabilities.EnergyStorage.BLOCK, other, side.getOpposite());
            if(external == null) continue;
            if(kind.role == PowerKind.Role.INJECTION){
                // Simulating a receive of the full rate gives the free room in the buffer for this
                // tick.
                int room = buffer.receive(kind.rate, true, now());
                int simulated = Math.clamp(external.extractEnergy(room, true), 0, room);
                if(simulated <= 0) continue;
                int got = external.extractEnergy(simulated, false);
                // A real extraction larger than the simulated one, or negative, breaks the FE
                // contract, and this is raised as an error instead of being absorbed.
                if(got < 0 || got > simulated) throw new IllegalStateException("Capability FE non conforme : extraction hors simulation");
                int stored = buffer.receive(got, false, now());
                // The room was measured just before, so the buffer must take all of what was
                // extracted.
                if(stored != got) throw new IllegalStateException("Réservation FE incohérente");
                flow.record(now(), stored, 0L, 0L);
                recordInjection(stored);
                setChanged();
            } else if(consumer()){
                // The amount offered is the smaller of the smart-meter tick budget and what the
                // buffer can release.
                int available = buffer.extract(deliverable(kind.rate), true, now());
                int simulated = Math.clamp(external.receiveEnergy(available, true), 0, available);
                if(simulated <= 0) continue;
                // FE is taken from the buffer before the real push, so anything the neighbour
                // refuses or loses to an exception is refunded below.
                int removed = buffer.extract(simulated, false, now());
                int accepted;
                try {
                    accepted = external.receiveEnergy(removed, false);
                } catch (RuntimeException failure) {
                    buffer.refund(removed);
                    // A neighbour that throws gets the FE back into the buffer, and the device
                    // switches itself off and stops handling the remaining sides.
                    toggle();
                    CopainMods.LOGGER.error("Borne coupée après exception d’une capability FE à {}", other, failure);
                    return;
                }
                if(accepted < 0 || accepted > removed) throw new IllegalStateException("Capability FE non conforme : réception hors simulation");
                // Only accepted FE is counted as delivered; the remainder goes back into the
                // buffer.
                buffer.refund(removed - accepted);
                flow.record(now(), 0L, accepted, 0L);
                recordDelivery(accepted);
                setChanged();
            }
        }
    }
    /**
     * Registers with PowerGrid on the server; cables also schedule a block tick one tick later.
     */
    @Override public void onLoad(){super.onLoad(); if(level instanceof ServerLevel server){PowerGrid.loaded(server, this); if(getBlockState().getBlock() instanceof PowerCableBlock cable) server.scheduleTick(worldPosition, cable, 1);}}
    /**
     * Unregisters from PowerGrid before the entity is marked removed.
     */
    @Override public void setRemoved(){if(level instanceof ServerLevel server) PowerGrid.unloaded(server, this); super.setRemoved();}

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("deviceId", deviceId);
        ListTag lineTags = new ListTag();
        // Line ids are saved as strings in set order.
        for(UUID id : lines) lineTags.add(StringTag.valueOf(id.toString()));
        tag.put("distributionLines", lineTags);
        tag.putInt("subscription", subscription);
        tag.putBoolean("distribution", distribution);
        tag.putString("building", building);
        tag.putString("buildingProfile", profile);
        tag.putLong("dailyInjected", dailyInjected);
        tag.putBoolean("commercial", commercial);
        // Owner and client are written only when set, so on load an absent key means null.
        if (owner != null) tag.putUUID("owner", owner);
        if (client != null) tag.putUUID("client", client);
        tag.putLong("energy", buffer.stored());
        tag.putBoolean("enabled", enabled);
        tag.putLong("injected", injected);
        tag.putLong("delivered", delivered);
        tag.putLong("transported", transported);
        tag.putLong("dissipated", dissipated);
        tag.putLong("dailyDelivered", dailyDelivered); tag.putLong("dailyTransported", dailyTransported); tag.putLong("monthlyDelivered", monthlyDelivered); tag.putLong("utcDay", utcDay); tag.putLong("utcMonth", utcMonth);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as false, so a terminal saved without this flag loads in consumer
        // mode.
        distribution = tag.getBoolean("distribution");
        building = tag.getString("building");
        profile = tag.contains("buildingProfile") ? tag.getString("buildingProfile") : "PARTICULIER";
        dailyInjected = Math.max(0L, tag.getLong("dailyInjected"));
        lines.clear();
        // At most 8 lines are restored, matching the station limit in connect.
        for(Tag line : tag.getList("distributionLines", Tag.TAG_STRING)) if(lines.size() < 8) lines.add(UUID.fromString(line.getAsString()));
        // Negative or too large saved values are clamped to 0..rate, and 0 again means full rate.
        subscription = Math.clamp(tag.getInt("subscription"), 0, kind.rate);
        deviceId = tag.hasUUID("deviceId") ? tag.getUUID("deviceId") : UUID.randomUUID();
        commercial = tag.getBoolean("commercial");
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        client = tag.hasUUID("client") ? tag.getUUID("client") : null;
        buffer.restore(tag.getLong("energy"));
        // Saves without an enabled key load as enabled.
        enabled = !tag.contains("enabled") || tag.getBoolean("enabled");
        // Counters are floored at zero so a corrupt negative value cannot carry over.
        injected = Math.max(0L, tag.getLong("injected"));
        delivered = Math.max(0L, tag.getLong("delivered"));
        transported = Math.max(0L, tag.getLong("transported"));
        dissipated = Math.max(0L, tag.getLong("dissipated"));
        dailyDelivered = Math.max(0L, tag.getLong("dailyDelivered")); dailyTransported = Math.max(0L, tag.getLong("dailyTransported")); monthlyDelivered = Math.max(0L, tag.getLong("monthlyDelivered")); utcDay = tag.contains("utcDay") ? tag.getLong("utcDay") : -1L; utcMonth = tag.contains("utcMonth") ? tag.getLong("utcMonth") : -1L;
        // When the level is already known, the grid and line registry are refreshed with the
        // loaded state.
        if(level instanceof ServerLevel server){PowerGrid.changed(server); PowerLines.get(server.getServer()).remember(this);}
    }

    @Override
    public Component getDisplayName() {
        // A custom building name is shown as given; otherwise the block's translation key is built
        // from the kind id.
        return building.isBlank() ? Component.translatable("block.copainmods." + kind.id) : Component.literal(building);
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu gets only the position and looks up the device itself.
        return new PowerMenu(id, inventory, worldPosition);
    }
}
