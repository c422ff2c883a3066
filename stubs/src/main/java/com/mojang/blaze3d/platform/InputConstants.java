// Stand-in for Minecraft's Blaze3D's com.mojang.blaze3d.platform.InputConstants: only what CopainMods uses.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /**
         * This builds a new Key on every call, unlike Minecraft, which caches one Key per type and
         * code. As a record, it still compares equal.
         */
        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
    }
}
