// Stand-in for EstateMod's com.example.estatemod.event.ProtectionHandler: only what CopainMods uses.
package com.example.estatemod.event;

public class ProtectionHandler {
}
