/*
 * Registers the player commands for homes, warps, teleport requests, game modes, healing, time,
 * weather, messages and portable menus. Each command is registered under /copain essentials and as
 * a copainmods:-prefixed literal, and as a bare short alias when the name is still free. Every
 * path ends in run, which checks permission again, splits the greedy argument text on whitespace
 * and dispatches on the command name. Stored state and most actions go through EssentialsService;
 * a few actions change the player or level directly. Errors are thrown as exceptions, and run
 * turns them into a failure message with result 0.
 */
package be.dalbevo.copainmods.essentials;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.config.ServerConfig;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class EssentialsCommands {
    /**
     * Every entry is registered in this order and listed in this order by the bare /copain
     * essentials command, and each one has a case in run.
     */
    public static final List<String> NAMES = List.of("home", "sethome", "delhome", "homes", "spawn", "setspawn",
        "warp", "warps", "setwarp", "delwarp", "tpa", "tpahere", "tpaccept", "tpdeny", "tpacancel", "tptoggle",
        "back", "tp", "tphere", "tppos", "gmc", "gms", "gma", "gmsp", "fly", "heal", "feed", "god", "repair",
        "speed", "day", "night", "sun", "rain", "thunder", "broadcast", "msg", "reply", "ignore", "craft", "enderchest");

    private EssentialsCommands() {
    }

    /**
     * Maps a command to the suffix of its permission node, so "night" is checked as
     * essentials.time and "rain" as essentials.weather, while every other name is its own node.
     */
    private static String permission(String command) {
        return switch (command) {
            case "day", "night" -> "time";
            case "sun", "rain", "thunder" -> "weather";
            default -> command;
        };
    }

    /**
     * Sources that are not a ServerPlayer, such as the console or command blocks, fail the
     * instanceof test and never see these commands. Players need both essentials.use and the
     * command's own node.
     */
    private static boolean allowed(CommandSourceStack source, String name) {
        return source.getEntity() instanceof ServerPlayer player
            && (ServerPermissions.allowed(player, "essentials.use")
            && ServerPermissions.allowed(player, "essentials." + permission(name)));
    }

    /**
     * Builds two branches: one without arguments that runs with an empty string, and one where the
     * rest of the line is a single greedy string.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> command(String name) {
        return Commands.literal(name)
            .requires(source -> allowed(source, name))
            .executes(c -> run(c.getSource(), name, ""))
            .then(Commands.argument("arguments", StringArgumentType.greedyString())
                .suggests((c, b) -> {
                    // Both sides are lowercased, so suggestion matching ignores case: typing "Ba"
                    // offers the home "base".
                    String prefix = b.getRemaining().toLowerCase(Locale.ROOT);
                    var player = c.getSource().getPlayerOrException();
                    var data = EssentialsService.get(player.server).data;
                    Collection<String> suggestions = switch (name) {
                        // Offers the caller's own home names, or nothing when the player has no
                        // homes entry.
                        case "home", "delhome" -> data.homes.getOrDefault(player.getUUID(), Map.of()).keySet();
                        case "warp", "delwarp" -> data.warps.keySet();
                        // Any other command gets online player names, including commands that take
                        // no player argument.
                        default -> Arrays.asList(player.server.getPlayerList().getPlayerNamesArray());
                    };
                    suggestions.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix))
                        .forEach(b::suggest);
                    return b.buildFuture();
                })
                .executes(c -> run(c.getSource(), name, StringArgumentType.getString(c, "arguments"))));
    }

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        LiteralArgumentBuilder<CommandSourceStack> group = Commands.literal("essentials")
            .executes(c -> {
                for (String name : NAMES) {
                    if (allowed(c.getSource(), name)) {
                        c.getSource().sendSuccess(() -> Component.literal("/copain essentials " + name
                            + " — copainmods.essentials." + permission(name)), false);
                    }
                }
                return 1;
            });
        NAMES.forEach(name -> group.then(command(name)));
        d.register(Commands.literal("copain").then(group));

        // Short aliases are only registered when no other command already owns the name.
        NAMES.forEach(name -> {
            // The namespaced form, such as /copainmods:home, is registered unconditionally.
            d.register(prefixed(name));
            // Only names already in the root at this point count as taken, including commands
            // registered earlier in this loop.
            if (d.getRoot().getChild(name) == null) {
                // The config value is read every time this requirement is tested, not once at
                // registration.
                d.register(command(name).requires(source -> ServerConfig.SHORT_COMMANDS.get() && allowed(source, name)));
            } else {
                CopainMods.LOGGER.info("Essentials alias /{} occupied; use /copain essentials {}", name, name);
            }
        });
        // /r is a short form of reply, under the same config and permission rules. Like every
        // alias() literal, it has no suggestions.
        if (d.getRoot().getChild("r") == null) {
            d.register(alias("r", "reply").requires(source -> ServerConfig.SHORT_COMMANDS.get() && allowed(source, "reply")));
        }
    }

    private static LiteralArgumentBuilder<CommandSourceStack> prefixed(String name) {
        return alias("copainmods:" + name, name);
    }

    /**
     * Same structure as command() but without a suggestion provider. Execution always uses the
     * target name, so its permission rules apply.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> alias(String alias, String name) {
        return Commands.literal(alias).requires(source -> allowed(source, name))
            .executes(c -> run(c.getSource(), name, ""))
            .then(Commands.argument("arguments", StringArgumentType.greedyString())
                .executes(c -> run(c.getSource(), name, StringArgumentType.getString(c, "arguments"))));
    }

    /**
     * Bounds are inclusive. tppos passes 3 and 3, so it needs exactly three arguments, and the
     * thrown message becomes the failure text shown to the player.
     */
    private static void count(String[] args, int min, int max, String usage) {
        if (args.length < min || args.length > max) {
            throw new IllegalArgumentException("Usage : /copain essentials " + usage);
        }
    }

    /**
     * Looks up an online player by exact name. A player who is offline or unknown causes an
     * exception.
     */
    private static ServerPlayer player(ServerPlayer actor, String name) {
        ServerPlayer player = actor.server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("Joueur connecté introuvable : " + name);
        }
        return player;
    }

    /**
     * Takes zero or one argument and defaults to the caller. Naming a different player also needs
     * the node with ".others", such as heal.others.
     */
    private static ServerPlayer target(ServerPlayer actor, String[] args, String node) {
        count(args, 0, 1, node + " [joueur]");
        ServerPlayer player = args.length == 0 ? actor : player(actor, args[0]);
        if (player != actor) {
            EssentialsService.require(actor, node + ".others");
        }
        return player;
    }

    private static int run(CommandSourceStack source, String name, String raw) {
        try {
            ServerPlayer p = source.getPlayerOrException();
            // Permission is checked again at execution, on top of the requires predicate that
            // filters the command tree.
            EssentialsService.require(p, permission(name));
            EssentialsService s = EssentialsService.get(source.getServer());
            // A blank argument gives an empty array. Otherwise runs of whitespace separate words,
            // so "  a   b " becomes ["a", "b"].
            String[] a = raw.isBlank() ? new String[0] : raw.strip().split("\\s+");
            // Without an argument, home and sethome use the home named "home". delhome uses it
            // too.
            String single = a.length == 0 ? "home" : a[0];
            // Cases that return 1 send their own output or none. Cases that end without returning
            // fall through to the generic "Effectué" message.
            switch (name) {
                case "home" -> {
                    count(a, 0, 1, "home [nom]");
                    s.home(p, single);
                    return 1;
                }
                case "sethome" -> {
                    count(a, 0, 1, "sethome [nom]");
                    s.sethome(p, single);
                }
                case "delhome" -> {
                    count(a, 0, 1, "delhome [nom]");
                    var homes = s.data.homes.get(p.getUUID());
                    // The name is normalized first, so "Base" removes "base". A player with no
                    // homes entry gets the same error as a missing name.
                    if (homes == null || homes.remove(EssentialsData.name(single)) == null) {
                        throw new IllegalArgumentException("Home introuvable.");
                    }
                    s.save();
                }
                case "homes" -> {
                    count(a, 0, 0, "homes");
                    EssentialsService.say(p, "Homes : " + String.join(", ",
                        s.data.homes.getOrDefault(p.getUUID(), Map.of()).keySet()));
                    return 1;
                }
                case "setspawn" -> {
                    count(a, 0, 0, "setspawn");
                    // Place.of runs the Place validation and throws for a position outside the
                    // allowed range.
                    s.data.spawn = EssentialsData.Place.of(p);
                    s.save();
                }
                case "spawn" -> {
                    count(a, 0, 0, "spawn");
                    var pos = s.data.spawn;
                    // Without a stored spawn, falls back to the overworld shared spawn at the
                    // block centre. Block (10, 64, -3) becomes (10.5, 64, -2.5) with pitch 0.
                    if (pos == null) {
                        var level = p.server.overworld();
                        var b = level.getSharedSpawnPos();
                        pos = new EssentialsData.Place(level.dimension().location().toString(), b.getX() + .5,
                            b.getY(), b.getZ() + .5, level.getSharedSpawnAngle(), 0);
                    }
                    s.teleport(p, pos, p, "spawn", false);
                    return 1;
                }
                case "setwarp" -> {
                    count(a, 1, 1, "setwarp <nom>");
                    String key = EssentialsData.name(a[0]);
                    // The 1000 cap applies only to new names. Overwriting an existing warp still
                    // works at the cap.
                    if (!s.data.warps.containsKey(key) && s.data.warps.size() >= 1000) {
                        throw new IllegalArgumentException("Limite : 1000 warps.");
                    }
                    s.data.warps.put(key, EssentialsData.Place.of(p));
                    s.save();
                }
                case "delwarp" -> {
                    count(a, 1, 1, "delwarp <nom>");
                    if (s.data.warps.remove(EssentialsData.name(a[0])) == null) {
                        throw new IllegalArgumentException("Warp introuvable.");
                    }
                    s.save();
                }
                case "warps" -> {
                    count(a, 0, 0, "warps");
                    EssentialsService.say(p, "Warps : " + String.join(", ", s.data.warps.keySet()));
                    return 1;
                }
                case "warp" -> {
                    count(a, 1, 1, "warp <nom>");
                    String key = EssentialsData.name(a[0]);
                    var pos = s.data.warps.get(key);
                    if (pos == null) {
                        throw new IllegalArgumentException("Warp introuvable.");
                    }
                    s.teleport(p, pos, p, "warp", false);
                    return 1;
                }
                case "tpa", "tpahere" -> {
                    count(a, 1, 1, name + " <joueur>");
                    // tpahere sets the flag to true; tpa sets it to false.
                    s.request(p, player(p, a[0]), name.equals("tpahere"));
                }
                case "tpaccept", "tpdeny" -> {
                    count(a, 0, 1, name + " [joueur]");
                    // With no name, null is passed instead of a player.
                    s.answer(p, a.length == 0 ? null : player(p, a[0]), name.equals("tpaccept"));
                    return 1;
                }
                case "tpacancel" -> {
                    count(a, 0, 0, "tpacancel");
                    s.cancel(p);
                }
                case "tptoggle" -> {
                    count(a, 0, 0, "tptoggle");
                    // add returns false when the UUID is already present, so the same command
                    // switches membership on or off.
                    if (!s.data.blocked.add(p.getUUID())) s.data.blocked.remove(p.getUUID());
                    s.save();
                    EssentialsService.say(p, "Demandes " + (s.data.blocked.contains(p.getUUID()) ? "refusées" : "autorisées"));
                    return 1;
                }
                case "back" -> {
                    count(a, 0, 0, "back");
                    var pos = s.data.back.get(p.getUUID());
                    if (pos == null) {
                        throw new IllegalArgumentException("Aucune position précédente.");
                    }
                    s.teleport(p, pos, p, "back", false);
                    return 1;
                }
                case "tp", "tphere" -> {
                    count(a, 1, 1, name + " <joueur>");
                    ServerPlayer other = player(p, a[0]);
                    // tp moves the caller to the other player's position, and tphere moves the
                    // other player to the caller.
                    s.teleport(name.equals("tp") ? p : other,
                        EssentialsData.Place.of(name.equals("tp") ? other : p), p, name, true);
                    return 1;
                }
                case "tppos" -> {
                    count(a, 3, 3, "tppos <x> <y> <z>");
                    // Keeps the caller's dimension and rotation. A non-numeric coordinate throws
                    // NumberFormatException, and the catch below reports its message.
                    s.teleport(p, new EssentialsData.Place(p.level().dimension().location().toString(),
                        Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), p.getYRot(), p.getXRot()), p, name, true);
                    return 1;
                }
                case "gmc", "gms", "gma", "gmsp" -> {
                    ServerPlayer t = target(p, a, name);
                    // gms is the default branch and gives survival.
                    GameType mode = switch (name) {
                        case "gmc" -> GameType.CREATIVE;
                        case "gma" -> GameType.ADVENTURE;
                        case "gmsp" -> GameType.SPECTATOR;
                        default -> GameType.SURVIVAL;
                    };
                    t.setGameMode(mode);
                    // The message goes to the affected player, reading the mode actually applied.
                    EssentialsService.say(t, "Mode de jeu : " + t.gameMode.getGameModeForPlayer().getName());
                }
                case "fly" -> { s.toggleFly(p, target(p, a, name)); return 1; }
                case "god" -> { s.toggleGod(p, target(p, a, name)); return 1; }
                case "heal" -> {
                    ServerPlayer t = target(p, a, name);
                    t.setHealth(t.getMaxHealth());
                    t.clearFire();
                }
                case "feed" -> {
                    ServerPlayer t = target(p, a, name);
                    // Sets both food level and saturation to 20.
                    t.getFoodData().setFoodLevel(20);
                    t.getFoodData().setSaturation(20);
                }
                case "repair" -> {
                    count(a, 0, 0, "repair");
                    ItemStack item = p.getMainHandItem();
                    // Only the main-hand item is repaired, and it must be a damageable item.
                    if (!item.isDamageableItem()) {
                        throw new IllegalArgumentException("Tenir un objet réparable en main principale.");
                    }
                    item.setDamageValue(0);
                }
                case "speed" -> {
                    count(a, 1, 1, "speed <0.1 à 5>");
                    float speed = Float.parseFloat(a[0]);
                    // The range 0.1 to 5 is inclusive, and NaN or infinite values are rejected.
                    if (!Float.isFinite(speed) || speed < .1F || speed > 5) {
                        throw new IllegalArgumentException("Vitesse de vol : 0.1 à 5 (1 = normale).");
                    }
                    if (!s.managesFly(p)) {
                        throw new IllegalArgumentException("Activer le vol CopainMods auparavant.");
                    }
                    // The multiplier scales 0.05, so 1 gives 0.05 and 5 gives 0.25.
                    // onUpdateAbilities sends the new abilities to the client.
                    p.getAbilities().setFlyingSpeed(.05F * speed);
                    p.onUpdateAbilities();
                }
                // Sets the level's day time to 1000 for day and 13000 for night.
                case "day", "night" -> {
                    count(a, 0, 0, name);
                    ((ServerLevel) p.level()).setDayTime(name.equals("day") ? 1000 : 13000);
                }
                // The arguments are clear time, weather time, raining and thundering. sun gives
                // 6000/0/false/false, rain gives 0/6000/true/false, and thunder gives
                // 0/6000/true/true.
                case "sun", "rain", "thunder" -> {
                    count(a, 0, 0, name);
                    ((ServerLevel) p.level()).setWeatherParameters(
                        name.equals("sun") ? 6000 : 0, name.equals("sun") ? 0 : 6000,
                        !name.equals("sun"), name.equals("thunder"));
                }
                case "broadcast" -> {
                    // Control, format and section-sign characters are rejected.
                    if (raw.isBlank() || raw.length() > 256
                        || raw.codePoints().anyMatch(c -> Character.isISOControl(c) || Character.getType(c) == Character.FORMAT || c == '§')) {
                        // The 256 limit counts UTF-16 chars of the whole raw text, which is
                        // broadcast unsplit.
                        throw new IllegalArgumentException("Annonce invalide (256 caractères maximum).");
                    }
                    p.server.getPlayerList().broadcastSystemMessage(Component.literal(
                        "[Annonce de " + p.getGameProfile().getName() + "] " + raw), false);
                }
                case "msg" -> {
                    // Splits only at the first whitespace run, so the message keeps its inner
                    // spacing. A name with no text after it is rejected.
                    String[] parts = raw.strip().split("\\s+", 2);
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("Usage : msg <joueur> <message>");
                    }
                    s.message(p, player(p, parts[0]), parts[1]);
                    return 1;
                }
                // The whole raw text is the message.
                case "reply" -> { s.message(p, s.replyTarget(p), raw); return 1; }
                case "ignore" -> {
                    count(a, 1, 1, "ignore <joueur>");
                    ServerPlayer t = player(p, a[0]);
                    // Compares references to stop a player from ignoring themselves.
                    if (t == p) throw new IllegalArgumentException("Choisir un autre joueur.");
                    // Creates an empty set on first use, then toggles the target in it the same
                    // way tptoggle does.
                    var ignored = s.data.ignored.computeIfAbsent(p.getUUID(), ignore -> new HashSet<>());
                    if (!ignored.add(t.getUUID())) ignored.remove(t.getUUID());
                    s.save();
                    EssentialsService.say(p, t.getGameProfile().getName() + " : "
                        + (ignored.contains(t.getUUID()) ? "ignoré" : "autorisé"));
                    return 1;
                }
                case "craft" -> {
                    count(a, 0, 0, "craft");
                    // The crafting menu is anchored at the player's block position. Overriding
                    // stillValid removes vanilla's need for a real crafting table there. Instead,
                    // the permission is rechecked whenever validity is tested, so a player who
                    // loses it has the menu closed.
                    p.openMenu(new SimpleMenuProvider((id, inventory, sender) ->
                        new CraftingMenu(id, inventory,
                            ContainerLevelAccess.create(p.level(), p.blockPosition())) {
                            @Override
                            public boolean stillValid(Player holder) {
                                return allowed(p.createCommandSourceStack(), "craft");
                            }
                        }, Component.literal("Établi")));
                    return 1;
                }
                case "enderchest" -> {
                    count(a, 0, 0, "enderchest");
                    p.openMenu(new SimpleMenuProvider((id, inventory, sender) ->
                        new ChestMenu(MenuType.GENERIC_9x3, id, inventory, p.getEnderChestInventory(), 3) {
                            @Override
                            public boolean stillValid(Player holder) {
                                return allowed(p.createCommandSourceStack(), "enderchest");
                            }
                        }, Component.literal("Coffre de l'End")));
                    return 1;
                }
                // Every name in NAMES has a case above, so this is reached only by a name outside
                // that list.
                default -> throw new IllegalArgumentException("Commande inconnue.");
            }
            EssentialsService.say(p, "Effectué : " + name);
            return 1;
        } catch (Exception exception) {
            source.sendFailure(Component.literal(exception.getMessage() == null
                ? "Commande refusée." : exception.getMessage()));
            return 0;
        }
    }
}
