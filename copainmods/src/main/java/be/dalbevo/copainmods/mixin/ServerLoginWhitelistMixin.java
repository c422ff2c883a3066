/*
 * Gates each login on an asynchronous whitelist decision before the server finishes setting up the
 * connection. The first call to the verification step starts a check through WhitelistBridge and
 * stores its future on the listener. Calls made while it is pending are cancelled, so setup
 * proceeds only when a later call finds the future done. An allowed decision is applied and setup
 * continues; a denied one is applied and the player is disconnected with a styled card, and a
 * failed check gives an outage card.
 */
package be.dalbevo.copainmods.mixin;

import be.dalbevo.copainmods.config.ServerConfig;
import be.dalbevo.copainmods.whitelist.WhitelistBridge;
import be.dalbevo.copainmods.whitelist.WhitelistClient;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class ServerLoginWhitelistMixin {
    @Shadow @Final private MinecraftServer server;
    @Shadow @Final private Connection connection;
    /**
     * Held per login listener, so one connection starts at most one check however often
     * verification is re-entered.
     */
    @Unique private CompletableFuture<WhitelistClient.Decision> copainmods$verification;
    /**
     * Set once a disconnect packet has been sent, so later calls cancel at once instead of sending
     * a second disconnect.
     */
    @Unique private boolean copainmods$disconnected;

    @Inject(method = "verifyLoginAndFinishConnectionSetup", at = @At("HEAD"), cancellable = true)
    private void copainmods$verify(GameProfile profile, CallbackInfo callback) {
        WhitelistBridge bridge = WhitelistBridge.get(server);
        // With no bridge, logins are refused only when the whitelist config option is on;
        // otherwise the vanilla step runs unchanged.
        if (bridge == null) { if (ServerConfig.WHITELIST.get()) { copainmods$reject("Le guichet whitelist n'est pas encore prêt. Réessaie dans un instant."); callback.cancel(); } return; }
        if (copainmods$disconnected) { callback.cancel(); return; }
        if (copainmods$verification == null) copainmods$verification = bridge.check(profile, true);
        if (!copainmods$verification.isDone()) { callback.cancel(); return; }
        try {
            WhitelistClient.Decision decision = copainmods$verification.join();
            // Returning without cancelling lets the vanilla method finish the login.
            if (decision.allowed()) { bridge.apply(profile, decision); return; }
            bridge.apply(profile, decision);
            // For a challenge, the proof code gets a dash after each group of four characters
            // except at the very end, so "ABCD1234" becomes "COPAIN-ABCD-1234"; otherwise the card
            // gives the signup steps.
            Component message = decision.challenge()
                    ? copainmods$card("TON BILLET POUR L’AVENTURE", "Vérifie ton compte Minecraft")
                            .append(Component.literal("\n\n1. Garde cette page ouverte sur le site.\n2. Recopie ton code personnel :\n\n").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("COPAIN-" + decision.proofCode().replaceAll("(.{4})(?!$)", "$1-")).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                            .append(Component.literal("\n\nwhitelist.serveur.example").withStyle(ChatFormatting.AQUA))
                            .append(Component.literal("\n\nValable 5 minutes · Ne partage jamais ce code.").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("\nLes copains te gardent une place !").withStyle(ChatFormatting.LIGHT_PURPLE))
                    : copainmods$card("UNE PLACE PARMI LES COPAINS", "Ton aventure commence ici")
                            .append(Component.literal("\n\n1. Connecte-toi avec Discord.\n2. Renseigne ton pseudo Minecraft Java.\n3. Reviens ici pour obtenir ton code.\n\n").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("whitelist.serveur.example").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                            .append(Component.literal("\n\nLe rôle Discord requis ouvre la première porte.").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("\nTa pioche et les copains t’attendent.").withStyle(ChatFormatting.LIGHT_PURPLE));
            copainmods$reject(message);
        } catch (RuntimeException ex) {
            // join reports a failed check as a RuntimeException, so any failure of the check ends
            // here with the generic outage message.
            copainmods$reject("Le guichet whitelist est indisponible.\nRéessaie dans un instant.");
        }
        // Reached on every denial and failure path, so vanilla setup never runs for a rejected
        // player.
        callback.cancel();
    }

    @Unique
    private static MutableComponent copainmods$card(String title, String subtitle) {
        return Component.empty()
                .append(Component.literal("◆  ALL THE COUPAING  ◆").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .append(Component.literal("\n" + title).withStyle(style -> style.withColor(ChatFormatting.GOLD).withBold(false)))
                .append(Component.literal("\n" + subtitle).withStyle(style -> style.withColor(ChatFormatting.WHITE).withBold(false)));
    }

    /**
     * Wraps a plain message in the pause-themed card; used for outage cases rather than denials.
     */
    @Unique private void copainmods$reject(String message) {
        copainmods$reject(copainmods$card("LE GUICHET FAIT UNE PAUSE", "On te garde une place")
                .append(Component.literal("\n\n" + message).withStyle(style -> style.withColor(ChatFormatting.GRAY).withBold(false)))
                .append(Component.literal("\n\nwhitelist.serveur.example").withStyle(style -> style.withColor(ChatFormatting.AQUA).withBold(false))));
    }

    @Unique private void copainmods$reject(Component message) {
        copainmods$disconnected = true;
        // The connection is closed only after the disconnect packet has been sent, so the client
        // gets the card before the link drops.
        connection.send(new ClientboundLoginDisconnectPacket(message),
                PacketSendListener.thenRun(() -> connection.disconnect(Component.literal("Vérification whitelist requise."))));
    }
}
