// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: only what CopainMods uses.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    private final String relative;
    private Path absolutePath;

    FMLPaths(String relative) { this.relative = relative; }

    /** Sets every path under {@code rootPath} and creates the folders. */
    public static void loadAbsolutePaths(Path rootPath) {
        for (FMLPaths path : values()) {
            path.absolutePath = rootPath.resolve(path.relative).toAbsolutePath().normalize();
            try { Files.createDirectories(path.absolutePath); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }

    public Path get() {
        if (absolutePath == null) loadAbsolutePaths(Path.of(""));
        return absolutePath;
    }
}
