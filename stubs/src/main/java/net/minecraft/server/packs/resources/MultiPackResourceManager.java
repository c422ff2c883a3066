// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: only what CopainMods uses.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/** Data packs as folders or jar/zip files, each holding {@code data/<namespace>/...}. */
public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> roots = new ArrayList<>();

    public MultiPackResourceManager(List<Path> packs) {
        for (Path pack : packs) {
            try {
                if (Files.isDirectory(pack)) roots.add(pack);
                else if (Files.isRegularFile(pack)) {
                    FileSystem zip = FileSystems.newFileSystem(pack);
                    roots.add(zip.getPath("/"));
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Unreadable data pack " + pack, e);
            }
        }
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path root : roots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                    Path base = namespace.resolve(path);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String relative = namespace.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.tryParse(namespace.getFileName().toString().replace("/", "") + ":" + relative);
                            // The pack id is the root path's text, not the pack's own id as in
                            // Minecraft.
                            if (id != null && filter.test(id)) found.put(id, new Resource(root.toString(), () -> Files.newInputStream(file)));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
