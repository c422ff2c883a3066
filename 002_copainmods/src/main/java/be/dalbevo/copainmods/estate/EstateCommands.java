package be.dalbevo.copainmods.estate;

import be.dalbevo.copainmods.commerce.CommerceOperations;
import be.dalbevo.copainmods.commerce.ServerShop;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class EstateCommands {
    public static void register(RegisterCommandsEvent event) {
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
        event.getDispatcher().register(Commands.literal("copainestate")
                .requires(s -> s.getEntity() instanceof ServerPlayer)
                .then(Commands.literal("pancarte").requires(s -> ServerPermissions.allowed(s, "commerce.admin")).then(Commands.argument("bien", ResourceLocationArgument.id()).executes(c -> {
                    try {
                        var p = c.getSource().getPlayerOrException();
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
                }))));
    }
}
