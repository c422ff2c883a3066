// Stand-in for Minecraft's net.minecraft.world.item.component.BundleContents: only what CopainMods uses.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record BundleContents(List<ItemStack> items) {
}
