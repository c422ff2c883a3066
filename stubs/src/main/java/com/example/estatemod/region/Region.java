// Stand-in for EstateMod's com.example.estatemod.region.Region: only what CopainMods uses.
package com.example.estatemod.region;

public class Region {
}
