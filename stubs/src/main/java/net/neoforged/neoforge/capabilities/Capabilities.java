// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: only what CopainMods uses.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class Capabilities {
    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "energy"), IEnergyStorage.class);

        private EnergyStorage() { }
    }

    private Capabilities() { }
}
