// Stand-in for Minecraft's net.minecraft.util.RandomSource: only what CopainMods uses.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);

    static RandomSource create() {
        Random random = new Random();
        return random::nextInt;
    }
}
