// Stand-in for EstateMod's com.example.estatemod.region.RegionFlags: only what CopainMods uses.
package com.example.estatemod.region;

public class RegionFlags {
}
