// Stand-in for Mojang's logging utilities's com.mojang.logging.LogUtils: only what CopainMods uses.
package com.mojang.logging;

public class LogUtils {
}
