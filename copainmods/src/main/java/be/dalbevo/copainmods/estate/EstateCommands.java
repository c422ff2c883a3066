/*
 * Registers the chat commands for buying from the block catalogue and for managing CopainEstate
 * properties, and renders a property's sign view with clickable action buttons. Each button writes
 * a complete /copainestate operation command with the property's revision, its displayed price and
 * an operation id. A click therefore reaches EstateService.transact with the values the player
 * saw. Admin branches bind a looked-at sign, register a property from JSON and protect the current
 * world. Handlers turn refusals into a failure message and return 0; success returns 1.
 */
package be.dalbevo.copainmods.estate;

import be.dalbevo.copainmods.commerce.CommerceCommands;
import be.dalbevo.copainmods.commerce.CommerceOperations;
import be.dalbevo.copainmods.commerce.ServerShop;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import com.google.gson.JsonParseException;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class EstateCommands {
    /**
     * Lease end times are always formatted in UTC, whatever the server's zone.
     */
    private static final DateTimeFormatter UNTIL = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm 'UTC'").withZone(ZoneOffset.UTC);
    public static void register(RegisterCommandsEvent event) {
        // Brigadier enforces quantity 1 to 64 and price 1 to 1,000,000,000 before ServerShop.buy
        // runs. Each execution calls CommerceOperations.id() for its operation id.
        event.getDispatcher().register(Commands.literal("copainmods:catalogue")
                .then(Commands.literal("acheter").then(Commands.argument("bloc", ResourceLocationArgument.id()).then(Commands.argument("quantite", IntegerArgumentType.integer(1, 64)).then(Commands.argument("prix", LongArgumentType.longArg(1, 1_000_000_000)).executes(c -> {
                    try {
                        var p = c.getSource().getPlayerOrException();
                        var message = ServerShop.buy(p, CommerceOperations.id(), ResourceLocationArgument.getId(c, "bloc").toString(), IntegerArgumentType.getInteger(c, "quantite"), LongArgumentType.getLong(c, "prix"));
                        c.getSource().sendSuccess(() -> Component.literal(message), false);
                        return 1;
                    } catch (IllegalArgumentException ex) {
                        c.getSource().sendFailure(Component.literal(ex.getMessage()));
                        return 0;
                    }
                }))))));
        // The whole tree requires a player entity, which lets operation use getPlayer. The
        // pancarte, enregistrer and proteger branches also need the commerce.admin permission.
        event.getDispatcher().register(Commands.literal("copainestate")
                .requires(s -> s.getEntity() instanceof ServerPlayer)
                .then(Commands.literal("pancarte").requires(s -> ServerPermissions.allowed(s, "commerce.admin")).then(Commands.argument("bien", ResourceLocationArgument.id()).executes(c -> {
                    try {
                        var p = c.getSource().getPlayerOrException();
                        // Ray-casts up to 6 blocks from the player, ignoring fluids. Only a block
                        // hit is accepted, and EstateService.bind then checks that the block is a
                        // property board.
                        var hit = p.pick(6, 1, false);
                        if (!(hit instanceof BlockHitResult block)) {
                            throw new IllegalArgumentException("Vise une pancarte CopainEstate.");
                        }
                        var pos = block.getBlockPos();
                        EstateService.bind(p.server, ResourceLocationArgument.getId(c, "bien").toString(),
                                p.level().dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ());
                        c.getSource().sendSuccess(() -> Component.literal("Pancarte reliée au bien."), false);
                        return 1;
                    } catch (IllegalArgumentException ex) {
                        c.getSource().sendFailure(Component.literal(ex.getMessage()));
                        return 0;
                    }
                })))
                .then(Commands.literal("enregistrer").requires(s -> ServerPermissions.allowed(s, "commerce.admin")).then(Commands.argument("json", StringArgumentType.greedyString()).executes(c -> reply(c, () -> {
                    EstateService.registerJson(c.getSource().getServer(), StringArgumentType.getString(c, "json"));
                    return "Bien CopainEstate enregistré.";
                }))))
                .then(Commands.literal("proteger").requires(s -> ServerPermissions.allowed(s, "commerce.admin")).executes(c -> reply(c, () -> {
                    // The protected world is the dimension the command runs in, named by its
                    // resource location, such as minecraft:overworld.
                    var world = c.getSource().getLevel().dimension().location().toString();
                    EstateService.protect(c.getSource().getServer(), world);
                    return "Monde spawn protégé : " + world;
                })))
                .then(Commands.literal("operation").then(Commands.argument("action", StringArgumentType.word()).then(Commands.argument("bien", ResourceLocationArgument.id()).then(Commands.argument("revision", LongArgumentType.longArg(1, Long.MAX_VALUE)).then(Commands.argument("prix", LongArgumentType.longArg(1, 1_000_000_000)).then(Commands.argument("operation", UuidArgument.uuid())
                        .executes(c -> operation(c, ""))
                        .then(Commands.argument("argument", StringArgumentType.greedyString()).executes(c -> operation(c, StringArgumentType.getString(c, "argument")))))))))));
    }

    /** The sign's view: the property in chat, with a button for each action open to this player; an action with an argument is a command to complete. */
    public static void show(ServerPlayer p, String key) {
        var property = EstateService.state(p.server).required(key); long now = System.currentTimeMillis(); var me = p.getStringUUID();
        // free means no tenant, or a lease whose end time has already passed; the choice of
        // buttons below depends on it.
        boolean free = property.tenant() == null || property.until() <= now, rent = property.mode().equals("RENT");
        // The rent period is shown in days when it is a whole number of days, otherwise in hours
        // by integer division. For example, 172,800,000 ms shows as 2 jour(s) and 5,400,000 ms as
        // 1 h.
        var view = Component.literal(property.name() + " (" + key + ") — " + (rent ? "location : " + property.price() + " C$ pour " + (property.period() % 86_400_000L == 0 ? property.period() / 86_400_000L + " jour(s)" : property.period() / 3_600_000L + " h") : "vente : " + property.price() + " C$")
                + (property.listed() ? "" : " (hors marché)") + "\nPropriétaire : " + name(p, property.owner()) + " ; locataire : " + (free ? "aucun" : name(p, property.tenant()) + " jusqu'au " + UNTIL.format(Instant.ofEpochMilli(property.until()))) + "\n");
        // Buy or rent is offered only when the property is vacant, on the market and not already
        // owned by the viewer.
        if (free && property.listed() && !me.equals(property.owner())) button(view, property, "buy", rent ? "LOUER" : "ACHETER", false);
        if (!free && me.equals(property.tenant())) { button(view, property, "extend", "PROLONGER", false); button(view, property, "leave", "QUITTER", false); }
        // Owner actions need a vacant property. The labels hint the formats that
        // EstateService.transact parses: a price for list, rent:days for let.
        if (free && me.equals(property.owner())) { button(view, property, "list", "METTRE EN VENTE : prix", true); button(view, property, "let", "METTRE EN LOCATION : loyer:jours", true); button(view, property, "unlist", "RETIRER DU MARCHÉ", false); }
        // Access management is offered to whoever property.occupant(now) returns.
        if (me.equals(property.occupant(now))) { button(view, property, "trust", "AUTORISER : joueur", true); button(view, property, "untrust", "RÉVOQUER : joueur", true); }
        p.sendSystemMessage(view);
    }

    /**
     * A button with an argument ends its command with a space and only suggests it, so the player
     * types the last value; other buttons run at once. The embedded revision and price let
     * transact refuse a click made on an outdated view.
     */
    private static void button(MutableComponent view, EstateState.Property property, String action, String label, boolean argument) {
        var command = "/copainestate operation " + action + " " + property.key() + " " + property.revision() + " " + property.price() + " " + CommerceOperations.id() + (argument ? " " : "");
        view.append(Component.literal("[ " + label + " ]").withStyle(s -> s.withColor(argument ? ChatFormatting.YELLOW : ChatFormatting.GREEN).withClickEvent(new ClickEvent(argument ? ClickEvent.Action.SUGGEST_COMMAND : ClickEvent.Action.RUN_COMMAND, command)))).append("  ");
    }

    /**
     * Shows the cached profile name and falls back to the raw id string; a null id reads aucun. A
     * string that is not a UUID makes UUID.fromString throw.
     */
    private static String name(ServerPlayer p, String id) { return id == null ? "aucun" : p.server.getProfileCache().get(UUID.fromString(id)).map(GameProfile::getName).orElse(id); }

    private static int operation(CommandContext<CommandSourceStack> c, String argument) {
        return reply(c, () -> {
            var p = c.getSource().getPlayer(); var action = StringArgumentType.getString(c, "action");
            // For trust and untrust, CommerceCommands.target turns the typed name into a UUID
            // string before the ledger sees it. Every other action passes the argument as typed.
            return EstateService.transact(p, UuidArgument.getUuid(c, "operation"), ResourceLocationArgument.getId(c, "bien").toString(), action, LongArgumentType.getLong(c, "revision"), LongArgumentType.getLong(c, "prix"),
                    action.endsWith("trust") ? CommerceCommands.target(p, argument.strip()).toString() : argument);
        });
    }

    /**
     * Shared wrapper: the supplier's text becomes the success message. NumberFormatException is an
     * IllegalArgumentException, so bad numbers in list and let are also caught here.
     */
    private static int reply(CommandContext<CommandSourceStack> c, Supplier<String> action) {
        try {
            var message = action.get();
            c.getSource().sendSuccess(() -> Component.literal(message), false);
            return 1;
        } catch (IllegalArgumentException | JsonParseException ex) {
            c.getSource().sendFailure(Component.literal("Refus : " + ex.getMessage()));
            return 0;
        }
    }
}
