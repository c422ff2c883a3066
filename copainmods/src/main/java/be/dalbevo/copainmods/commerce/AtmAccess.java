package be.dalbevo.copainmods.commerce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

/** Per-player ATM authorization session. */
public final class AtmAccess {
    /**
     * An empty card string means no card is inserted. The expires value is an epoch time in
     * milliseconds.
     */
    private record Session(String dimension, BlockPos pos, long expires, String card) {
    }

    /** Server-scoped session map; sessions expire after 300 seconds. */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();

    /**
     * State is keyed by server identity, so each server instance keeps separate sessions.
     */
    private static Map<UUID, Session> sessions(ServerPlayer player) {
        return SESSIONS.computeIfAbsent(player.server, ignored -> new HashMap<>());
    }

    /**
     * PIN validation is tied to the current menu session. Reopening the ATM, inserting or ejecting
     * a card locks access again, so PIN authentication has to be repeated.
     */
    private static final Map<MinecraftServer, Set<UUID>> UNLOCKED = new IdentityHashMap<>();

    public static void lock(ServerPlayer player) {
        UNLOCKED.computeIfAbsent(player.server, ignored -> new HashSet<>()).remove(player.getUUID());
    }

    public static void unlock(ServerPlayer player) {
        UNLOCKED.computeIfAbsent(player.server, ignored -> new HashSet<>()).add(player.getUUID());
    }

    /** True when the ATM menu currently has this player's own valid card inserted. */
    public static boolean hasCard(ServerPlayer player) {
        Session s = sessions(player).get(player.getUUID());
        return s != null && !s.card.isBlank() && valid(player, s.card);
    }

    /**
     * Entries for a server are dropped only here.
     */
    public static void clear(MinecraftServer server) {
        SESSIONS.remove(server);
        UNLOCKED.remove(server);
    }

    /** Clears menu presence and physical-card state without waiting for session expiry. */
    public static void close(ServerPlayer player) {
        sessions(player).remove(player.getUUID());
        lock(player);
    }

    /** Creates a session only for a real ATM near the server-side player. */
    public static void open(ServerPlayer player, BlockPos pos) {
        // 49.0 is 7 blocks squared, measured from the player's eyes to the block centre.
        if (!player.level().hasChunkAt(pos) || !player.level().getBlockState(pos).is(CommerceBlocks.ATM.get())
                || player.getEyePosition().distanceToSqr(pos.getCenter()) > 49.0) {
            throw new IllegalArgumentException("Approche-toi du distributeur.");
        }
        // Opening always locks, so the PIN must be entered again after reopening.
        lock(player);
        // The session lasts 300,000 ms (5 minutes) and starts with no card.
        sessions(player).put(player.getUUID(), new Session(player.level().dimension().location().toString(), pos.immutable(), System.currentTimeMillis() + 300_000L, ""));
    }

    /** Revalidates block, distance, time and dimension on every authenticated operation. */
    public static void require(ServerPlayer player, boolean needsCard) {
        Session session = sessions(player).get(player.getUUID());
        // The expiry is never extended, since insert and eject copy it. A session ends 5 minutes
        // after opening however active the player is.
        if (session == null || session.expires < System.currentTimeMillis() || !session.dimension.equals(player.level().dimension().location().toString())
                || !player.level().hasChunkAt(session.pos)
                || !player.level().getBlockState(session.pos).is(CommerceBlocks.ATM.get())
                || player.getEyePosition().distanceToSqr(session.pos.getCenter()) > 49.0) {
            // Any failed check discards the session and the PIN unlock together.
            close(player);
            throw new IllegalArgumentException("Session ATM expirée : ouvre le distributeur à nouveau.");
        }
        // The PIN is checked before the card, which decides which message the player sees.
        if (needsCard && !UNLOCKED.getOrDefault(player.server, Set.of()).contains(player.getUUID())) {
            throw new IllegalArgumentException("Valide ton PIN dans le distributeur.");
        }
        // The card is revalidated on every call, so dropping or handing over the card revokes
        // access at once.
        if (needsCard && (session.card.isBlank() || !valid(player, session.card))) {
            throw new IllegalArgumentException("Insère ta carte bancaire dans le distributeur.");
        }
    }

    /** Extracts the card serial stored as custom data on a bank card item. */
    public static String serial(ItemStack stack) {
        // Non-card items give an empty serial, which callers treat as no card.
        if (!stack.is(CommerceBlocks.BANK_CARD.get())) {
            return "";
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? "" : data.copyTag().getString("CopainCard");
    }

    private static boolean valid(ServerPlayer player, String serial) {
        // A stolen card is not enough: the ledger binds the serial to one account UUID.
        if (!player.getStringUUID().equals(CommerceService.get(player.server).state().bankCards.get(serial))) {
            return false;
        }
        // The physical card must be present in the player's main or offhand inventory.
        return player.getInventory().items.stream().anyMatch(s -> serial(s).equals(serial))
                || player.getInventory().offhand.stream().anyMatch(s -> serial(s).equals(serial));
    }

    /**
     * This is true only when the session, the PIN unlock and the card all pass. The failure
     * message is discarded.
     */
    public static boolean inserted(ServerPlayer player) {
        try {
            require(player, true);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** Inserts a serial-matched card, but still requires PIN authentication. */
    public static String insert(ServerPlayer player) {
        require(player, false);
        // The main inventory is searched before the offhand, and the first valid card wins.
        ArrayList<ItemStack> cards = new ArrayList<>(player.getInventory().items);
        cards.addAll(player.getInventory().offhand);
        String serial = cards.stream().map(AtmAccess::serial).filter(s -> !s.isBlank() && valid(player, s)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Aucune carte personnelle valide dans ton inventaire."));
        // Inserting always relocks, even when the same card is inserted again.
        lock(player);
        // previous is non-null because require has just succeeded.
        Session previous = sessions(player).get(player.getUUID());
        sessions(player).put(player.getUUID(), new Session(previous.dimension, previous.pos, previous.expires, serial));
        return "Carte reconnue. Saisis ton PIN (première utilisation : création du PIN).";
    }

    /** Removes the physical card from the menu; authentication is revoked. */
    public static String eject(ServerPlayer player) {
        require(player, false);
        // Ejecting revokes the PIN unlock but keeps the session's position and expiry.
        lock(player);
        Session previous = sessions(player).get(player.getUUID());
        sessions(player).put(player.getUUID(), new Session(previous.dimension, previous.pos, previous.expires, ""));
        return "Carte déconnectée. Elle reste dans ton inventaire.";
    }
}
