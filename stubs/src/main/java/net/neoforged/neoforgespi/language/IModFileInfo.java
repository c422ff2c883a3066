// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModFileInfo: only what CopainMods uses.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
