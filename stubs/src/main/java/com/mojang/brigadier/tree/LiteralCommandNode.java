// Stand-in for Mojang's Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: only what CopainMods uses.
package com.mojang.brigadier.tree;

public class LiteralCommandNode {
}
