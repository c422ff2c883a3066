// Stand-in for Minecraft's net.minecraft.client.resources.PlayerSkin: only what CopainMods uses.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
