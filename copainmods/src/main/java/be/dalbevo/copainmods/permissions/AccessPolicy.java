/*
 * Single-method check that an actor may perform a named action.
 */
package be.dalbevo.copainmods.permissions;

import java.util.UUID;

@FunctionalInterface
public interface AccessPolicy { void require(UUID actor,String action); }
