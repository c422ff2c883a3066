// Stand-in for Mojang's Brigadier's com.mojang.brigadier.CommandDispatcher: only what CopainMods uses.
package com.mojang.brigadier;

public class CommandDispatcher {
}
