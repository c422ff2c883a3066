// Stand-in for NeoForge's net.neoforged.neoforgespi.locating.IModFile: only what CopainMods uses.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();
}
