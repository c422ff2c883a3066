// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.AttackEntityEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
