// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: only what CopainMods uses.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    private Component displayName;

    public PlayerTeam(String name) {
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public String getName() {
        return name;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /**
     * Unlike Minecraft, no scoreboard is told of the change.
     */
    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }
}
