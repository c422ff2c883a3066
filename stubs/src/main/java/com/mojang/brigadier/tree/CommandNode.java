// Stand-in for Mojang's Brigadier's com.mojang.brigadier.tree.CommandNode: only what CopainMods uses.
package com.mojang.brigadier.tree;

public class CommandNode {
}
