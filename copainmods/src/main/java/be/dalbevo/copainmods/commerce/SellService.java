/*
 * Runs the player /sell flow on top of SellPricing. One instance per running server reads the
 * pricing policy from the config directory and writes the defaults there on first start. quote()
 * walks the held slot or the 36 main slots, prices each sellable stack and trims it to whole
 * batches within the daily budgets. It keeps the result as one pending quote per player, valid for
 * 60 seconds. confirm() replays that quote inside a ledger transaction: it checks the stacks,
 * reserves the caps, removes the items and credits the player.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.permissions.ServerPermissions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

public final class SellService {
    /**
     * One stack to sell: its slot, the serialised stack used to detect changes, the amount taken,
     * its payment and the item id for the per-item cap.
     */
    private record Line(int slot, String stack, int count, long credits, String id) {}
    /**
     * expires is an epoch time in milliseconds; operation identifies the sale in the confirm and
     * refuse commands and in the ledger call.
     */
    private record Quote(UUID operation, List<Line> lines, long credits, int count, long expires) {}
    /**
     * Keyed by the server object's identity rather than by equals, with one service per running
     * server.
     */
    private static final Map<MinecraftServer, SellService> INSTANCES = new IdentityHashMap<>();
    /**
     * Holds at most one pending quote per player UUID; a new quote replaces the previous one.
     */
    private final Map<UUID, Quote> quotes = new HashMap<>();
    private final SellPricing.Policy policy;

    /**
     * A missing file is first created from defaults() and then read back, so default and edited
     * policies pass the same validation. An empty file gives null and is refused. Validation
     * errors propagate as IllegalArgumentException, while read failures become
     * IllegalStateException.
     */
    private SellService() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("copainmods-sell.json");
        try {
            // Écrit les tarifs par défaut au premier démarrage.
            if (!Files.exists(path)) AtomicBundle.write(path, CommercePersistence.JSON.toJson(SellPricing.defaults()).getBytes(StandardCharsets.UTF_8));
            policy = CommercePersistence.JSON.fromJson(Files.readString(path), SellPricing.Policy.class);
            if (policy == null) throw new IllegalArgumentException("Configuration /sell vide");
            policy.validate();
        } catch (IOException e) { throw new IllegalStateException("Configuration /sell illisible", e); }
    }

    public static SellService get(MinecraftServer server) { return INSTANCES.computeIfAbsent(server, s -> new SellService()); }
    public SellPricing.Policy policy() { return policy; }
    public static void close(MinecraftServer server) { INSTANCES.remove(server); ServerShop.invalidate(server); }
    /**
     * The new instance is built before it replaces the old one, so a bad file throws and the
     * current prices and quotes stay. On success, pending quotes are dropped along with the old
     * instance.
     */
    public static String reload(ServerPlayer player) { ServerPermissions.require(player, "commerce.admin"); var next = new SellService(); INSTANCES.put(player.server, next); ServerShop.invalidate(player.server); return "Tarifs /sell rechargés. Les devis et le catalogue sont actualisés."; }
    /**
     * Only the quote is discarded; logging out never completes a sale.
     */
    public static void logout(ServerPlayer player) { var service = INSTANCES.get(player.server); if (service != null) service.quotes.remove(player.getUUID()); }

    /** Exporte le tarif de chaque objet enregistré vers un rapport JSON, sans modifier les prix. */
    public String exportCatalog(ServerPlayer p) {
        ServerPermissions.require(p, "commerce.admin");
        var rows = new ArrayList<Map<String, Object>>();
        for (var item : BuiltInRegistries.ITEM) {
            // Items whose default stack is empty are left out of the report.
            ItemStack stack = new ItemStack(item); if (stack.isEmpty()) continue;
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            try {
                var tags = stack.getTags().map(t -> t.location().toString()).collect(Collectors.toSet());
                var price = SellPricing.price(id, stack.getRarity().name(), tags, policy);
                // The batch is capped by the stack size, as in price(ServerPlayer, ItemStack).
                // containerExcluded marks items whose default components make the live /sell path
                // refuse them.
                rows.add(Map.of("item", id, "batch", Math.min(price.batch(), stack.getMaxStackSize()), "credits", price.credits(), "reason", price.reason(), "containerExcluded",
                    stack.has(DataComponents.CONTAINER) || stack.has(DataComponents.BUNDLE_CONTENTS)));
            } catch (IllegalArgumentException ex) { rows.add(Map.of("item", id, "excluded", true)); }
        }
        Path path = FMLPaths.CONFIGDIR.get().resolve("copainmods-sell-catalog.json");
        try { AtomicBundle.write(path, CommercePersistence.JSON.toJson(rows).getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ex) { throw new IllegalStateException("Export /sell impossible", ex); }
        return rows.size() + " objets chargés exportés vers config/copainmods-sell-catalog.json. Ce rapport ne modifie pas les prix.";
    }

    private SellPricing.Price price(ServerPlayer p, ItemStack stack) {
        // Any component patched over the item's defaults blocks the sale, as do container and
        // bundle contents.
        if (stack.isEmpty() || !stack.getComponentsPatch().isEmpty() || stack.has(DataComponents.CONTAINER) || stack.has(DataComponents.BUNDLE_CONTENTS))
            throw new IllegalArgumentException("Objet personnalisé ou contenant un inventaire : conservé.");
        // Besides components, the saved stack may hold only the id, count and components keys; any
        // other key means the item is kept.
        if (stack.save(p.registryAccess()) instanceof CompoundTag tag && tag.getAllKeys().stream().anyMatch(k -> !Set.of("id", "count", "components").contains(k)))
            throw new IllegalArgumentException("Objet avec données supplémentaires : conservé.");
        // Tags are passed as id strings such as c:ingots/iron, the form that SellPricing matches
        // on.
        var result = SellPricing.price(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getRarity().name(), stack.getTags().map(t -> t.location().toString()).collect(Collectors.toSet()), policy);
        // Le lot ne dépasse jamais la taille maximale de la pile.
        return result.batch() > stack.getMaxStackSize() ? new SellPricing.Price(stack.getMaxStackSize(), result.credits(), result.reason()) : result;
    }

    public String quote(ServerPlayer p, int quantity) { return quote(p, quantity, false); }
    /**
     * A quantity of 0 means each whole stack. A positive quantity applies to every priced stack,
     * and a stack smaller than it throws, even in all mode.
     */
    public String quote(ServerPlayer p, int quantity, boolean all) {
        ServerPermissions.require(p, "commerce.sell");
        MarketState state = CommerceService.get(p.server).state();
        // day counts UTC days since the epoch, and stored totals count only when state.sellDay is
        // today. If 24,000 of the 25,000 player cap and 499,500 of the 500,000 server cap are
        // used, budget is min(1,000, 500) = 500.
        long day = System.currentTimeMillis() / 86_400_000L, budget = Math.max(0, Math.min(policy.playerDailyCap()
            - (state.sellDay == day ? state.sellPlayers.getOrDefault(p.getStringUUID(), 0L) : 0), policy.serverDailyCap() - (state.sellDay == day ? state.sellTotal : 0)));
        // With all, slots 0 to 35 are read; otherwise only the selected hotbar slot is read.
        Map<String, Long> planned = new HashMap<>(); List<Line> lines = new ArrayList<>(); long total = 0; int count = 0, skipped = 0; int first = all ? 0 : p.getInventory().selected, last = all ? 36 : first + 1;
        for (int slot = first; slot < last; slot++) { ItemStack stack = p.getInventory().getItem(slot); if (stack.isEmpty()) continue;
            // In single mode a refused stack ends the quote with its message; in all mode it is
            // counted as skipped and the loop goes on.
            SellPricing.Price price; try { price = price(p, stack); } catch (IllegalArgumentException ex) { if (!all) throw ex; skipped++; continue; }
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); int asked = quantity == 0 ? stack.getCount() : quantity;
            if (asked < 1 || asked > stack.getCount()) throw new IllegalArgumentException("Quantité supérieure à la pile tenue.");
            // What this stack may still earn: the shared budget less what earlier lines took, and
            // the item cap less today's sales and earlier lines with the same id in this quote.
            long remaining = Math.max(0, Math.min(budget - total, policy.itemDailyCap() - (state.sellDay == day ? state.sellItems.getOrDefault(id, 0L) : 0) - planned.getOrDefault(id, 0L)));
            // An explicit quantity for the held stack is refused instead of being trimmed.
            if (!all && quantity > 0 && price.total(asked) > remaining) throw new IllegalArgumentException("Budget disponible : " + remaining + " C$. Utilise /sell hand pour adapter la quantité.");
            // Quantité réduite au budget restant, par lots entiers.
            int amount = price.sold((int) Math.min(asked, (remaining / price.credits()) * price.batch()));
            // When nothing fits, the held-stack path explains why and the all path moves to the
            // next slot.
            if (amount == 0) { if (!all) throw new IllegalArgumentException("Lot minimal : " + price.batch() + " objet(s). Budget restant : " + remaining + " C$."); continue; }
            long credits = price.total(amount);
            // planned and total carry this line's credits into the limits of the slots that
            // follow.
            lines.add(new Line(slot, stack.save(p.registryAccess()).toString(), amount, credits, id)); planned.merge(id, credits, Long::sum); total += credits; count += amount; }
        if (lines.isEmpty()) throw new IllegalArgumentException("Aucun objet vendable ou budget épuisé. Consulte /limite.");
        // Each quote gets a fresh operation id, so buttons from an older quote no longer match.
        quotes.put(p.getUUID(), new Quote(CommerceOperations.id(), List.copyOf(lines), total, count, System.currentTimeMillis() + 60_000));
        return "Vendre " + count + " objet(s), " + lines.size() + " pile(s) : +" + total + " C$. " + (all ? skipped + " pile(s) protégée(s) conservée(s). " : "") + "Confirme sous 60 secondes.";
    }

    /**
     * The quote is built first, so the quote stored right after is this one and its id goes into
     * both buttons.
     */
    public void preview(ServerPlayer p, int quantity, boolean all) { String text = quote(p, quantity, all); Quote q = quotes.get(p.getUUID());
        var yes = Component.literal("[ CONFIRMER ]").withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/copainmods:sell confirmer " + q.operation)));
        var no = Component.literal("[ REFUSER ]").withStyle(s -> s.withColor(ChatFormatting.RED).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/copainmods:sell refuser " + q.operation)));
        p.sendSystemMessage(Component.literal(text + "\n").append(yes).append("  ").append(no)); }
    /**
     * Only the player cap is shown here; the server cap and the per-item cap are not reported.
     */
    public String limits(ServerPlayer p) { MarketState s = CommerceService.get(p.server).state(); long day = System.currentTimeMillis() / 86_400_000L, used = s.sellDay == day ? s.sellPlayers.getOrDefault(p.getStringUUID(), 0L) : 0;
        NumberFormat n = NumberFormat.getIntegerInstance(Locale.FRANCE); return "Ventes du jour : " + n.format(used) + " / " + n.format(policy.playerDailyCap()) + " C$. Restant : " + n.format(Math.max(0, policy.playerDailyCap() - used)) + " C$. Renouvellement à minuit UTC."; }
    private Quote requireQuote(ServerPlayer p, String token) {
        Quote q = quotes.get(p.getUUID());
        // A blank token accepts the current quote; otherwise the token must equal the quote's
        // operation id, so an outdated button is refused.
        if (q == null || q.expires < System.currentTimeMillis() || !token.isBlank() && !q.operation.toString().equals(token))
            throw new IllegalArgumentException("Ce devis est expiré ou remplacé. Recommence /sell hand ou /sell all.");
        return q;
    }
    /**
     * The token is checked before anything is removed, so an old refuse button cannot cancel a
     * newer quote.
     */
    public String cancel(ServerPlayer p, String token) { requireQuote(p, token); quotes.remove(p.getUUID()); return "Vente refusée. Aucun objet retiré."; }
    public String confirm(ServerPlayer p) { return confirm(p, ""); }
    public String confirm(ServerPlayer p, String token) {
        // Spectators and players with instant-build abilities cannot confirm.
        ServerPermissions.require(p, "commerce.sell"); if (p.isSpectator() || p.getAbilities().instabuild) throw new IllegalArgumentException("Mode survie requis.");
        Quote q = requireQuote(p, token);
        return CommerceService.get(p.server).ledger().transact(p, q.operation, "server.sell:" + q.operation, true, (s, b) -> {
            // Each slot must still hold exactly the quoted serialised stack; moving, using or
            // swapping an item aborts the sale before any cap is touched.
            for (Line line : q.lines) if (p.getInventory().getItem(line.slot).isEmpty() || !p.getInventory().getItem(line.slot).save(p.registryAccess()).toString().equals(line.stack)) throw new IllegalArgumentException("Une pile a changé. Recommence /sell.");
            // Réserve le plafond sur toutes les piles AVANT de retirer le moindre objet.
            for (Line line : q.lines) s.reserveSell(p.getStringUUID(), line.id, line.credits, System.currentTimeMillis() / 86_400_000L, policy);
            // q.credits is the sum of the line credits. The caps are reserved against the day of
            // confirmation, not the day of the quote.
            for (Line line : q.lines) p.getInventory().getItem(line.slot).shrink(line.count); MarketState.credit(b, p.getStringUUID(), q.credits);
            return "Vente confirmée : " + q.count + " objet(s), +" + q.credits + " C$ sur EvoEconomy.";
        });
    }
}
