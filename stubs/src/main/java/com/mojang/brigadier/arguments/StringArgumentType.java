// Stand-in for Mojang's Brigadier's com.mojang.brigadier.arguments.StringArgumentType: only what CopainMods uses.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
