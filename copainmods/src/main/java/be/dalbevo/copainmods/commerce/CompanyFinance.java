/*
 * Moves money between a player's wallet and a company treasury inside one ledger transaction. The
 * caller must be a member of an active company whose id is the first argument. A deposit debits
 * the caller and credits the treasury. Any other action needs the director role and pays from the
 * treasury, to the caller or, for company.pay, to a member named by the second argument. The
 * amount is always the last argument, and power billing is invalidated after the transaction
 * returns.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.power.PowerBilling;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class CompanyFinance {
	public static UUID execute(ServerPlayer p, UUID operation, String action, List<String> args) {
		UUID id = UUID.fromString(args.getFirst());
		Domain.Company company = CopainMods.service(p.server).snapshot().companies.get(id);
		if (company != null && company.active() && company.members().containsKey(p.getUUID())) {
			if (!action.equals("company.deposit") && company.members().get(p.getUUID()) != Domain.Role.DIRECTOR) {
				throw new IllegalArgumentException("Direction requise pour dépenser les fonds");
			}
			long amount = Long.parseLong(args.getLast());
			MarketState.positive(amount);
			String receiver = action.equals("company.pay") ? UUID.fromString(args.get(1)).toString()
					: p.getStringUUID();
			if (action.equals("company.pay") && !company.members().containsKey(UUID.fromString(receiver))) {
				throw new IllegalArgumentException("Salarié membre de cette société requis");
			}
			CommerceService.get(p.server).ledger().transact(p, operation, action + ":" + String.join(":", args), false,
					(state, balances) -> {
						long before = state.companyBalances.getOrDefault(id.toString(), 0L);
						if (action.equals("company.deposit")) {
							// The sum is computed before the wallet debit, so an overflow throws
							// ArithmeticException before either balance changes; e.g. a treasury
							// of 500 plus a deposit of 200 stores 700.
							long after = Math.addExact(before, amount);
							MarketState.debit(balances, p.getStringUUID(), amount);
							
							state.companyBalances.put(id.toString(), after);
						} else {
							if (before < amount) {
								throw new IllegalArgumentException("Trésorerie professionnelle insuffisante");
							}
							
							MarketState.credit(balances, receiver, amount);
							
							state.companyBalances.put(id.toString(), before - amount);
						}
						return "Opération professionnelle confirmée : " + amount + " C$.";
					});
			PowerInvalidate.clear(p);
			return id;
		}
		throw new IllegalArgumentException("Société active et membre requis");
	}
	
	private static final class PowerInvalidate {
		static void clear(ServerPlayer p) {
			PowerBilling.invalidate(p.server);
		}
	}
}
