// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec: only what CopainMods uses.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

/** A config file's shape: it corrects a loaded file to its defaults and ranges, then reads its values from it. */
public interface IConfigSpec {
    boolean isCorrect(CommentedConfig config);

    /** Sets missing or invalid entries to their defaults and writes the comments; returns how many were fixed. */
    int correct(CommentedConfig config);

    void acceptConfig(CommentedConfig config);
}
