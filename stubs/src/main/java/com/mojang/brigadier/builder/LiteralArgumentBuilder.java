// Stand-in for Mojang's Brigadier's com.mojang.brigadier.builder.LiteralArgumentBuilder: only what CopainMods uses.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder {
}
