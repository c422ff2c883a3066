// Stand-in for Minecraft's Blaze3D's com.mojang.blaze3d.platform.InputConstants: only what CopainMods uses.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
