// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what CopainMods uses.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Resources under {@code data/<namespace>/<path>/}, keyed {@code <namespace>:<path>/<file>}; later packs override earlier ones. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
