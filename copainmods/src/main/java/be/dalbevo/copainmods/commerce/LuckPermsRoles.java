/*
 * Reads a player's LuckPerms user through the global provider and derives display values from it:
 * the primary group's weight, an opaque ARGB colour taken from the cached prefix, and a plain role
 * label. Each method falls back to a fixed default when the user is not loaded.
 */
package be.dalbevo.copainmods.commerce;

import java.util.regex.Pattern;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;

/** Reads a player's rank weight, prefix colour and role label from LuckPerms. */
public final class LuckPermsRoles {
    /**
     * Returns 0 when the user is not loaded, when the primary group is unknown, or when the group
     * has no weight.
     */
    public static int priority(ServerPlayer p) {
        LuckPerms api = LuckPermsProvider.get();
        User u = api.getUserManager().getUser(p.getUUID());
        if (u == null) return 0;
        var group = api.getGroupManager().getGroup(u.getPrimaryGroup());
        return group == null ? 0 : group.getWeight().orElse(0);
    }
    public static int color(ServerPlayer p) {
        User u = LuckPermsProvider.get().getUserManager().getUser(p.getUUID());
        String prefix = u == null ? null : u.getCachedData().getMetaData().getPrefix();
        if (prefix == null) return 0xFFE7C4F1;
        // A hex code such as &#1A2B3C or <#1A2B3C> wins over legacy codes, and its alpha byte is
        // forced opaque, so 1A2B3C gives 0xFF1A2B3C.
        var hex = Pattern.compile("(?:&#|<#)([0-9a-fA-F]{6})>?").matcher(prefix);
        if (hex.find()) return 0xFF000000 | Integer.parseInt(hex.group(1), 16);
        // The last legacy code with a colour wins, so "&a&lName" keeps the colour of &a because &l
        // has none.
        Integer c = null;
        for (int i = 0; i + 1 < prefix.length(); i++)
            if (prefix.charAt(i) == '§' || prefix.charAt(i) == '&') {
                var f = ChatFormatting.getByCode(prefix.charAt(i + 1));
                if (f != null && f.getColor() != null) c = f.getColor();
            }
        return c == null ? 0xFFE7C4F1 : 0xFF000000 | c;
    }
    public static String role(ServerPlayer p) {
        User u = LuckPermsProvider.get().getUserManager().getUser(p.getUUID());
        if (u == null) return "Coupaing";
        String prefix = u.getCachedData().getMetaData().getPrefix();
        String v = prefix == null ? u.getPrimaryGroup() : prefix;
        // Strips hex codes, legacy codes and <...> tags, so "&#FF0000&l<b>Chef</b>" becomes
        // "Chef".
        return v.replaceAll("&#[0-9a-fA-F]{6}", "").replaceAll("[§&][0-9a-fk-orA-FK-OR]", "").replaceAll("<[^>]+>", "").strip();
    }
}
