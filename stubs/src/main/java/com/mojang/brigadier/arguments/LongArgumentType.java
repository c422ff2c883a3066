// Stand-in for Mojang's Brigadier's com.mojang.brigadier.arguments.LongArgumentType: only what CopainMods uses.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}
