/*
 * Converts a sell price and an ingredient floor into a buy price. The price is five times the
 * larger per-item value, rounded up, and capped at MarketState.MAX_PRICE.
 */
package be.dalbevo.copainmods.commerce;

/**
 * Example: 3 credits per batch of 2 gives direct 8. A 1200 milli-credit floor gives 6, so the
 * price is 8.
 */
public final class ShopPricing { public static long buyPrice(SellPricing.Price sell,long ingredientMilliCredits){sell.validate();if(ingredientMilliCredits<0||ingredientMilliCredits>1_000_000_000_000L)throw new IllegalArgumentException("Coût matière invalide");long direct=Math.floorDiv(Math.addExact(Math.multiplyExact(sell.credits(),5),sell.batch()-1),sell.batch());long ingredients=Math.floorDiv(Math.addExact(Math.multiplyExact(ingredientMilliCredits,5),999L),1000L);return Math.min(MarketState.MAX_PRICE,Math.max(direct,ingredients));} }
