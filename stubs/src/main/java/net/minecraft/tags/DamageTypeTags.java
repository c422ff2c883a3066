// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: only what CopainMods uses.
package net.minecraft.tags;

public class DamageTypeTags {
}
