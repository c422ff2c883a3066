// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo: only what CopainMods uses.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();
    ArtifactVersion getVersion();
    IModFileInfo getOwningFile();
}
