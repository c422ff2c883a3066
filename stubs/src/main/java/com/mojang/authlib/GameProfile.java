// Stand-in for Mojang's authlib's com.mojang.authlib.GameProfile: only what CopainMods uses.
package com.mojang.authlib;

public class GameProfile {
}
