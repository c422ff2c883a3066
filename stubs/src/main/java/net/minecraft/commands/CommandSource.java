// Stand-in for Minecraft's net.minecraft.commands.CommandSource: only what CopainMods uses.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    /**
     * Discards messages yet accepts both kinds; vanilla's NULL answers false to both.
     */
    CommandSource NULL = component -> { };

    void sendSystemMessage(Component component);

    default boolean acceptsSuccess() { return true; }
    default boolean acceptsFailure() { return true; }
}
