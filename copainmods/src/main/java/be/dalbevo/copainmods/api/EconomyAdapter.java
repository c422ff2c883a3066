package be.dalbevo.copainmods.api;

import java.util.UUID;

/** Passerelle vers l'économie EvoEconomy. */
public interface EconomyAdapter {
  String diagnostic();

  boolean readable();

  long personalBalance(UUID player);

  /** Refuse les paiements tant que le pont réel ne confirme pas ses garanties supérieures. */
  default void requireConfirmedTransfers() {
    // Always throws unless an implementation overrides it, so a normal return means transfers are
    // confirmed.
    throw new IllegalStateException("Paiement indisponible : aucun transfert atomique, durable et idempotent vérifié dans EvoEconomy.");
  }
}
