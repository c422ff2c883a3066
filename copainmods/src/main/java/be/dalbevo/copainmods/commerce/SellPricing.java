/*
 * Decides what the server pays players for items. A Price gives a minimum batch and the credits
 * paid for each full batch, and a Policy holds three daily caps, per-item override prices and a
 * set of excluded ids. defaults() builds the override table from the MATERIALS values and then
 * halves it through harden(). price() rejects excluded ids and returns an override unchanged.
 * Otherwise it derives a baseline from the item's tags, its id path and its rarity name, then
 * hardens that baseline. Payment counts whole batches only, so a leftover smaller than one batch
 * earns nothing.
 */
package be.dalbevo.copainmods.commerce;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Politique de rachat joueur : tarifs, plafonds journaliers et objets exclus. */
public final class SellPricing {
    /** Lot minimal, crédits versés par lot et motif affiché. */
    public record Price(int batch, long credits, String reason) {
        /**
         * Accepted ranges are a batch of 1 to 64, credits of 1 to 1,000,000 and a non-null reason
         * of at most 160 characters; anything else throws IllegalArgumentException.
         */
        public void validate() { if (batch < 1 || batch > 64 || credits < 1 || credits > 1_000_000 || reason == null || reason.length() > 160) throw new IllegalArgumentException("Prix de rachat invalide"); }
        /**
         * Pays only for complete batches: with batch 4 and credits 1, a quantity of 10 gives 10 /
         * 4 = 2 batches, so 2 credits. multiplyExact throws ArithmeticException instead of
         * wrapping on overflow.
         */
        public long total(int quantity) { validate(); return Math.multiplyExact(quantity / batch, credits); }
        /**
         * Rounds down to whole batches, the same way total() does: batch 4 and quantity 10 give 8
         * items.
         */
        public int sold(int quantity) { return (quantity / batch) * batch; }
    }
    public record Policy(long playerDailyCap, long serverDailyCap, long itemDailyCap, Map<String, Price> overrides, Set<String> disabled) {
        public void validate() {
            // The caps must nest: the player cap runs from 1 to 1,000,000, the server cap from the
            // player cap to 100,000,000, and the item cap from 1 to the server cap.
            if (playerDailyCap < 1 || playerDailyCap > 1_000_000 || serverDailyCap < playerDailyCap || serverDailyCap > 100_000_000L || itemDailyCap < 1 || itemDailyCap > serverDailyCap || overrides == null || disabled == null || overrides.size() > 100_000 || disabled.size() > 100_000) throw new IllegalArgumentException("Configuration /sell invalide");
            // Each override key must be lower-case namespace:path, and each price must pass its
            // own validate(); entries in disabled are not checked.
            overrides.forEach((id, p) -> { if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || p == null) throw new IllegalArgumentException("Objet /sell invalide"); p.validate(); });
        }
    }

    /**
     * Base credits per material name, read by defaults() and by the tag fallback in baseline(),
     * which looks up the part of the tag after its slash.
     */
    private static final Map<String, Long> MATERIALS = Map.ofEntries(
        Map.entry("iron", 8L), Map.entry("copper", 4L), Map.entry("gold", 32L), Map.entry("silver", 16L), Map.entry("tin", 6L),
        Map.entry("lead", 8L), Map.entry("nickel", 12L), Map.entry("osmium", 16L), Map.entry("uranium", 24L), Map.entry("platinum", 48L),
        Map.entry("aluminum", 8L), Map.entry("zinc", 8L), Map.entry("steel", 16L), Map.entry("bronze", 10L), Map.entry("brass", 8L),
        Map.entry("diamond", 128L), Map.entry("emerald", 64L), Map.entry("quartz", 8L), Map.entry("lapis", 8L), Map.entry("redstone", 4L),
        Map.entry("coal", 4L), Map.entry("netherite", 1024L), Map.entry("allthemodium", 1024L), Map.entry("vibranium", 2048L), Map.entry("unobtainium", 4096L));

    /** Tarifs par défaut, durcis avant d'être renvoyés. */
    public static Policy defaults() {
        // LinkedHashMap keeps insertion order, so the defaults serialise in the order they are
        // added here.
        var prices = new LinkedHashMap<String, Price>();
        for (String id : List.of("dirt", "cobblestone", "stone", "cobbled_deepslate", "deepslate", "sand", "gravel", "netherrack")) prices.put("minecraft:" + id, new Price(1, 1, "Ressource de base"));
        for (String id : List.of("wheat", "carrot", "potato", "beetroot", "apple", "pumpkin", "cocoa_beans")) prices.put("minecraft:" + id, new Price(1, 2, "Récolte agricole"));
        for (String id : List.of("sugar_cane", "bamboo", "cactus", "kelp", "melon_slice", "sweet_berries", "glow_berries", "nether_wart")) prices.put("minecraft:" + id, new Price(1, 1, "Culture renouvelable"));
        for (String id : List.of("wheat_seeds", "beetroot_seeds", "pumpkin_seeds", "melon_seeds", "torchflower_seeds", "pitcher_pod")) prices.put("minecraft:" + id, new Price(4, 1, "Graines communes · lot de 4"));
        prices.put("minecraft:hay_block", new Price(1, 18, "Botte de foin · 9 blés"));
        prices.put("minecraft:bread", new Price(1, 6, "Pain · 3 blés"));
        prices.put("minecraft:melon", new Price(1, 9, "Melon · 9 tranches"));
        // For iron (8), the ingot, block and raw prices are 8, 72 and 4, which become 4, 36 and 2
        // after hardening; netherite gets no raw entry.
        for (String metal : List.of("iron", "copper", "gold", "netherite")) { long v = MATERIALS.get(metal); prices.put("minecraft:" + metal + "_ingot", new Price(1, v, "Lingot")); prices.put("minecraft:" + metal + "_block", new Price(1, v * 9, "Bloc de métal · 9 lingots")); if (!metal.equals("netherite")) prices.put("minecraft:raw_" + metal, new Price(1, v / 2, "Métal brut")); }
        // Quartz gets no block entry; every other gem's block is worth nine times the unit value.
        for (String gem : List.of("diamond", "emerald", "quartz", "redstone", "coal")) { long v = MATERIALS.get(gem); prices.put("minecraft:" + gem, new Price(1, v, "Minéral")); if (!gem.equals("quartz")) prices.put("minecraft:" + gem + "_block", new Price(1, v * 9, "Bloc minéral · 9 unités")); }
        prices.put("minecraft:nether_star", new Price(1, 2048, "Butin de boss"));
        prices.put("minecraft:ancient_debris", new Price(1, 256, "Débris antique"));
        prices.put("minecraft:netherite_scrap", new Price(1, 224, "Fragment de netherite"));
        for (String metal : List.of("allthemodium", "vibranium", "unobtainium")) { long v = MATERIALS.get(metal); prices.put("allthemodium:" + metal + "_ingot", new Price(1, v, "Métal ATM")); prices.put("allthemodium:" + metal + "_block", new Price(1, v * 9, "Bloc ATM · 9 lingots")); }
        // Every default is hardened here, so the config stores halved prices as overrides, and
        // price() returns those without halving them a second time.
        prices.replaceAll((id, price) -> harden(price));
        return new Policy(25_000, 500_000, 100_000, prices, Set.of());
    }

    /** Divise le prix par deux, ou double le lot quand le prix est déjà minimal. */
    public static Price harden(Price price) {
        // Credits of 2 or more are halved, rounding up, so 9 becomes 5. A price already at 1
        // credit doubles its batch instead, capped at 64, so batch 4 becomes 8, while batch 64
        // stays 64 and only the reason grows.
        return price.credits() >= 2 ? new Price(price.batch(), (price.credits() + 1) / 2, price.reason())
            : new Price(Math.min(64, price.batch() * 2), 1, price.reason() + " · tarif difficile");
    }

    /** Refuse les objets exclus, puis applique le tarif configuré ou le barème automatique durci. */
    public static Price price(String id, String rarity, Set<String> tags, Policy policy) {
        // Anything in the copainmods namespace is refused whatever the policy says.
        if (policy.disabled.contains(id) || id.startsWith("copainmods:")) throw new IllegalArgumentException("Cet objet ne peut pas être racheté.");
        if (policy.overrides.containsKey(id)) return policy.overrides.get(id);
        return harden(baseline(id, rarity, tags, policy));
    }

    /**
     * Tries each rule in a fixed order and stops at the first match: seeds, then crops, then
     * material tags, then rarity alone.
     */
    private static Price baseline(String id, String rarity, Set<String> tags, Policy policy) {
        if (policy.disabled.contains(id) || id.startsWith("copainmods:")) throw new IllegalArgumentException("Cet objet ne peut pas être racheté.");
        if (policy.overrides.containsKey(id)) return policy.overrides.get(id);
        // When there is no colon, indexOf returns -1 and the whole id becomes the path.
        String path = id.substring(id.indexOf(':') + 1);
        // Les graines passent avant les tags de récolte.
        if (tags.stream().anyMatch(t -> t.equals("c:seeds") || t.startsWith("c:seeds/") || t.equals("forge:seeds") || t.startsWith("forge:seeds/")) || path.endsWith("_seeds") || path.endsWith("_seed") || path.startsWith("seed_")) return switch (rarity) {
            // Rarity arrives as an enum name; the default branch covers COMMON and any other name.
            case "EPIC" -> new Price(1, 64, "Graine épique"); case "RARE" -> new Price(1, 16, "Graine rare");
            case "UNCOMMON" -> new Price(1, 2, "Graine peu commune"); default -> new Price(4, 1, "Graines communes · lot de 4");
        };
        // Crop, vegetable, fruit and berry tags pay per single item, from 2 credits for common up
        // to 64 for epic.
        if (tags.stream().anyMatch(t -> t.equals("c:crops") || t.startsWith("c:crops/") || t.equals("forge:crops") || t.startsWith("forge:crops/") || t.startsWith("c:foods/vegetable") || t.startsWith("c:foods/fruit") || t.startsWith("c:foods/berries"))) return new Price(1, switch (rarity) { case "EPIC" -> 64; case "RARE" -> 16; case "UNCOMMON" -> 4; default -> 2; }, "Récolte agricole");
        // When an item has several material tags, this category order decides which one wins, with
        // storage blocks first and ores last.
        for (String category : List.of("storage_blocks", "nuggets", "raw_materials", "ingots", "gems", "ores"))
            for (String tag : new TreeSet<>(tags)) if (tag.startsWith("c:" + category + "/")) {
                // For c:ingots/gold, the second indexOf finds the slash after the category, which
                // leaves gold, worth 32. A name not in MATERIALS falls back to 32 for gems and 8
                // otherwise.
                long value = MATERIALS.getOrDefault(tag.substring(tag.indexOf('/', 2) + 1), category.equals("gems") ? 32L : 8L);
                if (category.equals("nuggets")) return new Price(9, value, "9 pépites · valeur d'un lingot");
                if (category.equals("storage_blocks")) value *= 9;
                // Raw materials and ores are halved but never go below 1, so c:raw_materials/tin
                // gives 3.
                if (category.equals("raw_materials") || category.equals("ores")) value = Math.max(1, value / 2);
                return new Price(1, value, "Matériau : " + tag.substring(tag.indexOf('/', 2) + 1));
            }
        // The fallback goes by rarity alone; after hardening, a common item pays 1 credit for
        // every 2 items.
        return switch (rarity) {
            case "EPIC" -> new Price(1, 256, "Rareté épique"); case "RARE" -> new Price(1, 64, "Rareté rare");
            case "UNCOMMON" -> new Price(1, 8, "Rareté peu commune"); default -> new Price(1, 1, "Objet commun · base dirt/cobblestone");
        };
    }
}
