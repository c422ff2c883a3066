// Stand-in for EstateMod's com.example.estatemod.data.RegionData: only what CopainMods uses.
package com.example.estatemod.data;

public class RegionData {
}
