// Stand-in for Mojang's Brigadier's com.mojang.brigadier.builder.ArgumentBuilder: only what CopainMods uses.
package com.mojang.brigadier.builder;

public class ArgumentBuilder {
}
