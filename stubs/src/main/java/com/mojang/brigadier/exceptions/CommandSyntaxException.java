// Stand-in for Mojang's Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: only what CopainMods uses.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
