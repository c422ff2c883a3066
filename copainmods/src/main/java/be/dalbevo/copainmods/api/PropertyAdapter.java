package be.dalbevo.copainmods.api;

import java.util.UUID;

/** Autorité du droit de gestion d'un commerce. */
public interface PropertyAdapter {
  /** Statut du pont ; disponible par défaut. */
  default boolean available() {
    return true;
  }

  /** Description de l'état du pont. */
  String diagnostic();

  /**
   * Decides whether the occupant may manage the given property.
   */
  boolean mayOperate(UUID property, UUID occupant);
}
