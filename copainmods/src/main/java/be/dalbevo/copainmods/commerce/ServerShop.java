/*
 * Builds a per-server catalogue of block items that players can buy from the server, and runs
 * catalogue purchases. Each item's sell price comes from SellPricing. A buy price is derived from
 * that sell price and from a crafting cost floor estimated from recipes. The result is cached
 * until invalidated. Purchases check the price the client displayed against the cached catalogue.
 * They then debit the buyer and queue a delivery parcel inside one ledger transaction, under a
 * per-item stock limit that resets every 20 minutes.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.permissions.ServerPermissions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class ServerShop {
    /**
     * Price is the buy price in credits per item, batch is the sell batch size, and sellCredits is
     * 0 for public power equipment.
     */
    public record Offer(String id,String name,String category,long price,int batch,long sellCredits){}
    /**
     * Keyed by server identity, so each running server keeps its own catalogue until invalidate
     * drops it.
     */
    private static final Map<MinecraftServer, List<Offer>> CACHE=new IdentityHashMap<>();
    /**
     * Items from this mod that may still be sold. Their resale credits are forced to 0.
     */
    private static final Set<String> PUBLIC_POWER=Set.of("copainmods:power_battery","copainmods:power_breaker","copainmods:power_copper_cable","copainmods:power_injection_basic","copainmods:power_meter","copainmods:power_smart_meter","copainmods:power_terminal_home");
    /**
     * Ids that never enter the catalogue even when they are block items with a price.
     */
    private static final Set<String> FORBIDDEN=Set.of("minecraft:air","minecraft:barrier","minecraft:bedrock","minecraft:command_block","minecraft:chain_command_block","minecraft:repeating_command_block","minecraft:structure_block","minecraft:structure_void","minecraft:jigsaw","minecraft:light","minecraft:spawner","minecraft:trial_spawner","minecraft:vault","minecraft:end_portal_frame","minecraft:reinforced_deepslate","minecraft:player_head","minecraft:player_wall_head");
    /**
     * The next catalog call rebuilds the list from the current sell policy and recipes.
     */
    public static void invalidate(MinecraftServer s){CACHE.remove(s);}
    public static long buyPrice(SellPricing.Price sell,long ingredientFloor){return ShopPricing.buyPrice(sell,ingredientFloor);}
    /**
     * The first matching pattern wins, so order matters. For example, "redstone_lamp" hits "lamp"
     * in decoration before "redstone" in technique. Anything unmatched falls back to construction
     * for vanilla ids and mods otherwise.
     */
    public static String category(String id){String path=id.substring(id.indexOf(':')+1);if(path.matches(".*(ore|raw_|ingot|nugget|diamond|emerald|netherite|allthemodium|vibranium|unobtainium|storage_block).*"))return "mineraux";if(path.matches(".*(log|wood|plank|stripped|bamboo|stem|hyphae).*"))return "bois";if(path.matches(".*(flower|leaves|sapling|crop|grass|moss|mushroom|vine|cactus|coral|bush).*"))return "nature";if(path.matches(".*(glass|concrete|terracotta|wool|carpet|candle|banner|lantern|lamp).*"))return "decoration";if(path.matches(".*(rail|track|signal|train).*"))return "transports";if(path.matches(".*(machine|generator|furnace|motor|cable|pipe|wire|battery|reactor|turbine|tank|pump|gear|shaft|cogwheel|conveyor|drill|crusher|processor|terminal|controller|storage|chest|barrel|hopper|dispenser|observer|piston|redstone|button|lever).*"))return "technique";return id.startsWith("minecraft:")?"construction":"mods";}
    /**
     * Built lazily on the first request for a server, then the same immutable list is returned.
     */
    public static List<Offer> catalog(MinecraftServer s){return CACHE.computeIfAbsent(s,ServerShop::build);}
    /**
     * Reference values are milli-credits per single item. For example, a sell price of 3 credits
     * per batch of 2 gives 1500. Items SellPricing rejects are dropped, except public power items,
     * which get a fixed 1000. The floor passes read the previous pass's snapshot, and unpriced
     * ingredients count as 500. The cost is split per output item, rounding up. Merging with max
     * keeps every floor at or above its own reference.
     */
    private static List<Offer> build(MinecraftServer s){var policy=SellService.get(s).policy();var references=new HashMap<Item,Long>();var prices=new HashMap<Item,SellPricing.Price>();for(var item:BuiltInRegistries.ITEM){var stack=new ItemStack(item);if(stack.isEmpty())continue;String id=BuiltInRegistries.ITEM.getKey(item).toString();try{var sell=SellPricing.price(id,stack.getRarity().name(),stack.getTags().map(t->t.location().toString()).collect(Collectors.toSet()),policy);prices.put(item,sell);references.put(item,Math.max(1L,Math.floorDiv(sell.credits()*1000L,sell.batch())));}catch(IllegalArgumentException ignored){if(PUBLIC_POWER.contains(id)){prices.put(item,new SellPricing.Price(1,1L,"Équipement public non racheté"));references.put(item,1000L);}}}
    // Crafting floor: propagated over three passes so that multi-step recipes pick up their ingredient costs
    var floor=new HashMap<Item,Long>(references);var recipes=s.getRecipeManager().getRecipes().stream().sorted(Comparator.comparing(h->h.id().toString())).toList();for(int pass=0;pass<3;pass++){var previous=new HashMap<Item,Long>(floor);for(var holder:recipes){var recipe=holder.value();if(!(recipe instanceof CraftingRecipe))continue;ItemStack output;try{output=recipe.getResultItem(s.registryAccess());}catch(RuntimeException ex){continue;}if(output.isEmpty()||!(output.getItem() instanceof BlockItem)||recipe.getIngredients().size()>64)continue;long cost=0;boolean known=true;for(Ingredient ingredient:recipe.getIngredients()){if(ingredient.isEmpty())continue;ItemStack[] alternatives=ingredient.getItems();long cheapest=Long.MAX_VALUE;for(ItemStack option:alternatives)cheapest=Math.min(cheapest,previous.getOrDefault(option.getItem(),500L));if(cheapest==Long.MAX_VALUE){known=false;break;}cost=Math.min(200_000_000_000L,Math.addExact(cost,cheapest));}if(known)floor.merge(output.getItem(),Math.max(1L,Math.floorDiv(cost+output.getCount()-1L,output.getCount())),Math::max);}}
    // Only block items that have a sell price qualify. Mod items are kept only if listed in
    // PUBLIC_POWER. Items tagged as ores get a minimum of 16 times their per-item reference, so
    // buying an ore block never costs less than 16 of its sold units.
    var offers=new ArrayList<Offer>();for(var item:BuiltInRegistries.ITEM){String id=BuiltInRegistries.ITEM.getKey(item).toString();if(!(item instanceof BlockItem)||FORBIDDEN.contains(id)||id.startsWith("copainmods:")&&!PUBLIC_POWER.contains(id)||id.contains("creative")||id.contains("infinite")||id.contains("command_block")||!prices.containsKey(item))continue;var sell=prices.get(item);long minimum=floor.getOrDefault(item,500L);var stack=new ItemStack(item);var tags=stack.getTags().map(t->t.location().toString()).toList();if(tags.stream().anyMatch(t->t.startsWith("c:ores/")))minimum=Math.max(minimum,Math.multiplyExact(Math.max(1L,sell.credits()*1000L/sell.batch()),16));offers.add(new Offer(id,item.getDescription().getString(),category(id),buyPrice(sell,minimum),sell.batch(),PUBLIC_POWER.contains(id)?0:sell.credits()));}
    // Sorted by category then id, so the list order stays stable across rebuilds.
    offers.sort(Comparator.comparing(Offer::category).thenComparing(Offer::id));return List.copyOf(offers);}
    /**
     * The price the client saw must match the cached offer exactly, so a rebuilt catalogue forces
     * a reopen. Quantity is limited to one stack. Inside the transaction, the window index is the
     * current time divided into 20-minute blocks. When it changes, all per-item counters reset.
     * The counter is updated only after the debit succeeds.
     */
    public static String buy(ServerPlayer p,UUID operation,String item,int quantity,long displayedPrice){ServerPermissions.require(p,"commerce.trade");if(p.isSpectator()||p.getAbilities().instabuild)throw new IllegalArgumentException("Mode survie requis.");var offer=catalog(p.server).stream().filter(o->o.id.equals(item)).findFirst().orElseThrow(()->new IllegalArgumentException("Bloc indisponible dans le catalogue."));if(offer.price!=displayedPrice)throw new IllegalArgumentException("Le tarif a changé. Rouvre /shop.");var product=new ItemStack(CommerceService.item(item));if(quantity<1||quantity>Math.min(64,product.getMaxStackSize()))throw new IllegalArgumentException("Quantité invalide.");var service=CommerceService.get(p.server);String encoded=service.encode(product);return service.ledger().transact(p,operation,"catalogue:"+item+":"+quantity+":"+displayedPrice,false,(state,balances)->{long window=System.currentTimeMillis()/1_200_000L;if(state.catalogueWindow!=window){state.catalogueSold.clear();state.catalogueWindow=window;}int sold=state.catalogueSold.getOrDefault(item,0);if(sold+quantity>256)throw new IllegalArgumentException("Stock serveur épuisé. Réassort toutes les 20 minutes.");MarketState.debit(balances,p.getStringUUID(),Math.multiplyExact(offer.price,quantity));state.catalogueSold.put(item,sold+quantity);CommerceService.parcel(state,p.getStringUUID(),encoded,quantity,"Catalogue serveur");return "Achat confirmé : "+Math.multiplyExact(offer.price,quantity)+" C$. Récupère tes blocs dans /livraisons.";});}
}
