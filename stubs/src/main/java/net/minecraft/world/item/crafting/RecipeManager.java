// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: only what CopainMods uses.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        for (RecipeHolder<?> recipe : recipes) byName.put(recipe.id(), recipe);
    }
}
