// The dev host's player verbs (not a stand-in): damage dealt as the game deals it, and a click on a chat button.
package devhost;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class PlayerVerbs {
    private PlayerVerbs() {}

    /** One console line ({@code hurt AMOUNT [void]} or {@code chatclick TEXT}) as the current player {@code p}. */
    static void console(DevHost host, ServerPlayer p, String line) {
        if (p == null) throw new IllegalArgumentException("no current player (join or as NAME first)");
        String[] words = line.strip().split("\\s+", 2);
        if (words[0].equalsIgnoreCase("chatclick")) { chatClick(host, p, words[1]); return; }
        String[] args = words[1].split("\\s+");
        String result = hurt(p, Float.parseFloat(args[0]), args.length > 1 && args[1].equals("void"));
        host.tick(0); // what the mods sent meanwhile is shown first
        System.out.println("[" + p.getGameProfile().getName() + "] " + result);
    }

    /**
     * As the game's hurt: an invulnerable player (creative) takes nothing unless the damage bypasses invulnerability (out of
     * the world); then the incoming-damage event, which a mod may cancel; then health. At 0 the death event, and the player
     * respawns at the world spawn with full health. Returns what happened.
     */
    public static String hurt(ServerPlayer p, float amount, boolean outOfWorld) {
        DamageSource source = new DamageSource(outOfWorld ? DamageTypes.FELL_OUT_OF_WORLD
                : ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("generic")),
                outOfWorld ? Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY) : Set.of(), null);
        if (p.getAbilities().invulnerable && !outOfWorld) return "(damage) none: invulnerable";
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(p, source, amount));
        if (event.isCanceled()) return "(damage) cancelled";
        // No armour, enchantment or absorption reduces the amount here, unlike the game's damage
        // steps.
        p.setHealth(p.getHealth() - event.getAmount());
        if (p.isAlive()) return "(damage) health " + p.getHealth();
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, source));
        var level = p.server.overworld();
        var spawn = level.getSharedSpawnPos();
        // The same entity is healed and moved to the world spawn, ignoring beds, while the game
        // makes a new player on respawn.
        p.setHealth(p.getMaxHealth());
        p.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, Set.of(), level.getSharedSpawnAngle(), 0);
        return "(damage) died; respawned at " + p.getX() + " " + p.getY() + " " + p.getZ();
    }

    /**
     * Clicks the newest chat button of {@code p} whose text contains {@code text}: its command runs as {@code p}, as the client
     * sends it; a suggested command is printed and returned, for the player to complete and send.
     */
    public static List<String> chatClick(DevHost host, ServerPlayer p, String text) {
        for (int i = p.chat.size() - 1; i >= 0; i--) {
            ClickEvent click = command(p.chat.get(i), text);
            if (click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND) return host.run(p.getGameProfile().getName(), click.getValue());
            if (click != null) { System.out.println("[" + p.getGameProfile().getName() + "] (suggested) " + click.getValue()); return List.of(click.getValue()); }
        }
        throw new IllegalArgumentException("no chat button showing " + text);
    }

    private static ClickEvent command(Component c, String text) {
        ClickEvent click = c.getStyle().getClickEvent();
        if (click != null && (click.getAction() == ClickEvent.Action.RUN_COMMAND || click.getAction() == ClickEvent.Action.SUGGEST_COMMAND) && c.getString().contains(text)) return click;
        for (Component sibling : c.getSiblings()) {
            ClickEvent found = command(sibling, text);
            if (found != null) return found;
        }
        return null;
    }
}
