// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDeathEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent {
}
