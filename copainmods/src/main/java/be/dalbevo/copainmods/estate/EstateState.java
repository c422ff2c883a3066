/*
 * Keeps the server's real-estate ledger: claimed boxes keyed by property key, sign positions that
 * point at those keys, and the worlds whose unclaimed ground is closed. Property records are
 * immutable, so each purchase, renewal or expiry builds a replacement through change, which raises
 * the revision, and writes it back into the map. purchase and extend require the caller to pass
 * back the revision and price it displayed, so a stale offer is refused. allowed answers build
 * rights for a block position, and validate checks a loaded ledger.
 */
package be.dalbevo.copainmods.estate;

import be.dalbevo.copainmods.commerce.MarketState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Real-estate ledger, geometry, occupancy and anti-overbooking fields. */
public final class EstateState {
  /**
   * Insertion order matters, because allowed at the bottom checks properties in this order and the
   * first box holding a point decides.
   */
  public Map<String, Property> properties = new LinkedHashMap<>();
  /** block position -> property key */
  public Map<String, String> boards = new LinkedHashMap<>();
  /** Worlds whose unclaimed surface is private. */
  public Set<String> protectedWorlds = new HashSet<>();

  /**
   * mode is "SALE" or "RENT"; until is a lease end in milliseconds, compared with now; revision
   * starts at 1 (see validate) and rises with every change.
   */
  public record Property(String key, String id, String dimension, String region, String name,
                         int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                         String mode, long price, long period, String owner, String tenant,
                         long until, boolean listed, Set<String> trusted, long revision) {
    /**
     * A lapsed tenant is ignored without being cleared: with until 1000 and now 1000 the owner is
     * the occupant again.
     */
    public String occupant(long now) { return tenant != null && until > now ? tenant : owner; }

    /**
     * && binds tighter than ||, so trusted players pass only when there is no tenant or the lease
     * is still running; the occupant always passes, and nobody passes when neither owner nor
     * tenant is set.
     */
    public boolean allowed(String actor, long now) {
      String occupant = occupant(now);
      return occupant != null && (occupant.equals(actor)
        || (tenant == null || until > now) && trusted.contains(actor));
    }

    /**
     * Bounds are inclusive on every axis, so a box whose min equals its max is one block thick.
     */
    public boolean contains(String world, int x, int y, int z) {
      return dimension.equals(world) && x >= minX && x <= maxX && y >= minY
        && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * Identity and geometry are carried over unchanged. Set.copyOf rejects null elements and keeps
     * the record from sharing the caller's set; addExact throws instead of wrapping the revision.
     */
    public Property change(String mode, long price, long period, String owner, String tenant,
                           long until, boolean listed, Set<String> trusted) {
      return new Property(key, id, dimension, region, name, minX, minY, minZ, maxX, maxY, maxZ,
        mode, price, period, owner, tenant, until, listed, Set.copyOf(trusted), Math.addExact(revision, 1));
    }
  }

  /**
   * Throws on the first bad entry. Limits include coordinates within ±30,000,000 horizontally and
   * -2048..2048 vertically, a period of at most 90 days (7,776,000,000 ms) and a rent period of at
   * least one hour.
   */
  public void validate() {
    if (properties == null || boards == null || protectedWorlds == null
        || properties.size() > 5000 || boards.size() > 20000)
      throw new IllegalArgumentException("Registre immobilier invalide");
    properties.forEach((key, p) -> {
      if (p == null || !key.equals(p.key) || key.length() > 160 || p.region == null
          || !p.region.matches("[a-z0-9_-]{1,64}") || p.name == null
          || p.name.length() > 100 || p.dimension == null
          || !p.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
          || p.minX > p.maxX || p.minY > p.maxY || p.minZ > p.maxZ
          || Math.abs((long) p.minX) > 30_000_000 || Math.abs((long) p.maxX) > 30_000_000
          || Math.abs((long) p.minZ) > 30_000_000 || Math.abs((long) p.maxZ) > 30_000_000
          || p.minY < -2048 || p.maxY > 2048 || p.revision < 1
          || !Set.of("SALE", "RENT").contains(p.mode) || p.period < 0
          || p.period > 90L * 24L * 60L * 60_000L || (p.mode.equals("RENT") && p.period < 3_600_000L)
          || p.until < 0 || p.trusted == null || p.trusted.size() > 16)
        throw new IllegalArgumentException("Bien immobilier invalide");
      // UUID.fromString throws IllegalArgumentException on malformed text, so these calls only
      // check the identity strings; their results are discarded.
      UUID.fromString(p.id);
      if (p.owner != null) UUID.fromString(p.owner);
      if (p.tenant != null) UUID.fromString(p.tenant);
      p.trusted.forEach(UUID::fromString);
      MarketState.positive(p.price);
    });
    // Each board must point at an existing property, so a property's boards have to go before the
    // property itself or validate fails.
    boards.forEach((position, key) -> {
      if (position == null || position.length() > 220 || !properties.containsKey(key))
        throw new IllegalArgumentException("Pancarte immobilière invalide");
    });
  }

  public Property required(String key) {
    Property property = properties.get(key);
    if (property == null) throw new IllegalArgumentException("Bien inconnu.");
    return property;
  }

  public Property purchase(String key, String buyer, long revision, long displayedPrice,
                           long now, Map<String, Long> balances) {
    Property p = required(key);
    // Any change since the offer was shown, including a relisting by expire, has raised the
    // revision and fails this check.
    if (p.revision != revision || p.price != displayedPrice)
      throw new IllegalArgumentException("L'offre a changé. Rouvre la pancarte.");
    // An owner can't buy their own property, and a running lease blocks both sale and rent until
    // expire clears it.
    if (!p.listed || buyer.equals(p.owner) || p.tenant != null && p.until > now)
      throw new IllegalArgumentException("Ce bien n'est pas disponible.");
    // Balances move before the record is replaced; with no owner the price is debited and credited
    // to nobody.
    MarketState.debit(balances, buyer, p.price);
    if (p.owner != null) MarketState.credit(balances, p.owner, p.price);
    // SALE hands ownership over; RENT keeps the owner and sets a lease, e.g. now 10,000 and period
    // 3,600,000 give until 3,610,000. Both unlist the property and empty the trusted set.
    Property next = p.mode.equals("SALE")
      ? p.change(p.mode, p.price, p.period, buyer, null, 0, false, Set.of())
      : p.change(p.mode, p.price, p.period, p.owner, buyer, Math.addExact(now, p.period), false, Set.of());
    properties.put(key, next);
    return next;
  }

  public Property extend(String key, String actor, long revision, long displayedPrice,
                         long now, Map<String, Long> balances) {
    Property p = required(key);
    if (!p.mode.equals("RENT") || !actor.equals(p.tenant) || p.until <= now
        || p.revision != revision || p.price != displayedPrice)
      throw new IllegalArgumentException("Bail expiré ou offre modifiée.");
    // Renewal adds from the current end, not from now, so paid time is kept. With a 7-day period
    // and 85 days left the end would be 92 days ahead, which is refused.
    long until = Math.addExact(p.until, p.period);
    if (until - now > 90L * 24L * 60L * 60_000L)
      throw new IllegalArgumentException("Le bail ne peut pas dépasser 90 jours d'avance.");
    MarketState.debit(balances, actor, p.price);
    if (p.owner != null) MarketState.credit(balances, p.owner, p.price);
    // The renewed lease stays unlisted and keeps its trusted players.
    Property next = p.change(p.mode, p.price, p.period, p.owner, p.tenant, until, false, p.trusted);
    properties.put(key, next);
    return next;
  }

  /**
   * Loops over a copy so entries can be replaced inside the loop. Each lapsed lease loses its
   * tenant and trusted set and is relisted; the revision bump voids any rent offer still open.
   */
  public void expire(long now) {
    for (Property property : new ArrayList<>(properties.values()))
      if (property.tenant != null && property.until <= now)
        properties.put(property.key, property.change(property.mode, property.price, property.period,
          property.owner, null, 0, true, Set.of()));
  }

  /**
   * Where properties overlap, the first in insertion order decides; outside all of them a position
   * is open unless its world is protected.
   */
  public boolean allowed(String actor, String world, int x, int y, int z, long now) {
    for (Property property : properties.values())
      if (property.contains(world, x, y, z)) return property.allowed(actor, now);
    return !protectedWorlds.contains(world);
  }
}
