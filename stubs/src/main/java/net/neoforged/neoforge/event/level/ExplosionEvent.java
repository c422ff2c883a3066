// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ExplosionEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
}
