/*
 * Company role checks that throw IllegalArgumentException unless the company is active and the
 * actor holds the required role.
 */
package be.dalbevo.copainmods.permissions;

import be.dalbevo.copainmods.common.Domain;

import java.util.UUID;

public final class Permissions {
  private Permissions(){}
  public static void director(Domain.Company c,UUID actor){ if(!c.active()||c.members().get(actor)!=Domain.Role.DIRECTOR)throw new IllegalArgumentException("Direction de l'entreprise requise."); }
  /**
   * An actor missing from members gets a null role, which matches neither allowed role and so is
   * refused.
   */
  public static void accounting(Domain.Company c,UUID actor){ var r=c.members().get(actor); if(!c.active()||(r!=Domain.Role.DIRECTOR&&r!=Domain.Role.ACCOUNTANT))throw new IllegalArgumentException("Droits comptables requis."); }
}
