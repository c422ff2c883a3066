// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: only what CopainMods uses.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) { this.action = action; this.value = value; }

    public Action getAction() { return action; }
    public String getValue() { return value; }

    @Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

    /**
     * Has no OPEN_FILE action, unlike Minecraft, so the ordinals of later actions differ.
     */
    public enum Action { OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }
}
