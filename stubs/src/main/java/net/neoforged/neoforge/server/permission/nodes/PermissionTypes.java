// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionTypes: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    /**
     * Only BOOLEAN here; NeoForge also has INTEGER, STRING and COMPONENT.
     */
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class, "boolean");

    private PermissionTypes() { }
}
