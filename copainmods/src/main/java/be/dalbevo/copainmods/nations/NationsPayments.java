/*
 * Gives server-thread-only access to the NationsMoney stored in the server's commerce state.
 * lookup reads that state directly. charge, refund and cancel each pass a callback to the ledger's
 * automatic, which hands the callback the state and the balance map to update.
 */
package be.dalbevo.copainmods.nations;

import be.dalbevo.copainmods.commerce.CommerceService;

import net.minecraft.server.MinecraftServer;

public final class NationsPayments {
    private final MinecraftServer server;

    public NationsPayments(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Each public method calls this first, so a call from another thread throws before commerce
     * state is touched.
     */
    private void requireThread() {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Paiement Nations hors thread serveur.");
        }
    }

    public NationsMoney.Receipt lookup(FoundationRequest request) {
        requireThread();
        return CommerceService.get(server).state().nations.lookup(request);
    }

    public String charge(FoundationRequest request) {
        requireThread();
        return CommerceService.get(server).ledger().automatic(
                (state, balances) -> state.nations.charge(balances, request));
    }

    public String refund(FoundationRequest request) {
        requireThread();
        return CommerceService.get(server).ledger().automatic(
                (state, balances) -> state.nations.refund(balances, request));
    }

    public String cancel(FoundationRequest request) {
        requireThread();
        return CommerceService.get(server).ledger().automatic(
                (state, balances) -> state.nations.cancel(request));
    }
}
