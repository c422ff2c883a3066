/*
 * Turns a catalog action id plus positional string arguments into one call on the domain services
 * and returns the UUID that call yields. Before dispatch, the permission node is checked again and
 * the argument count and lengths are validated. Each case parses its own arguments as UUIDs,
 * strict booleans, numbers, enum names or ISO instants, and any parse error surfaces as a runtime
 * exception. The commit log line is written only after a case returns normally.
 */
package be.dalbevo.copainmods.administration;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CompanyFinance;
import be.dalbevo.copainmods.commerce.SocietyCompanies;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.config.ServerConfig;
import be.dalbevo.copainmods.crafting.ProfessionalCrafting;
import be.dalbevo.copainmods.government.CivicService;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ServerActions {
    private ServerActions() {}

    /**
     * UUID.fromString throws IllegalArgumentException for malformed text, which the command
     * executor reports as a refusal.
     */
    private static UUID uuid(String value) { return UUID.fromString(value); }
    /**
     * Only the exact lowercase strings pass. "TRUE" or "yes" are rejected instead of silently
     * becoming false as Boolean.parseBoolean would make them.
     */
    private static boolean bool(String value) {
        if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("Utiliser true ou false.");
        return Boolean.parseBoolean(value);
    }

    public static UUID execute(ServerPlayer player, UUID operation, String action, List<String> args) {
        // The catalog entry supplies the expected keys and the labels used in the error message.
        ActionCatalog.Action spec = ActionCatalog.get(action);
        // Checks the permission node again at this layer, independent of the command tree's
        // requires clauses.
        ServerPermissions.require(player, action);
        // Counts must match exactly, and every value must be non-null and at most 256 characters;
        // the error lists the expected labels.
        if (args.size() != spec.keys().size() || args.stream().anyMatch(value -> value == null || value.length() > 256))
            throw new IllegalArgumentException("Arguments invalides : " + String.join(", ", spec.labels()));
        CivicService service = CopainMods.service(player.server);
        UUID actor = player.getUUID();
        UUID result = switch (action) {
            case "company.create" -> {
                // The fee check is skipped when the operation already has a receipt. Otherwise the
                // fourth argument must equal the configured fee exactly: with a fee of 500, "500"
                // passes and "400" is rejected.
                if (!service.snapshot().receipts.containsKey(operation)
                        && Long.parseLong(args.get(3)) != ServerConfig.CREATION_FEE.get())
                    throw new IllegalArgumentException("Frais modifiés : actualise le menu avant de confirmer.");
                yield SocietyCompanies.create(player, operation, args.get(0), args.get(1), args.get(2));
            }
            // These three actions take the whole argument list, and CompanyFinance does its own
            // parsing.
            case "company.deposit", "company.withdraw", "company.pay" -> CompanyFinance.execute(player, operation, action, args);
            case "company.brand" -> service.brand(actor, operation, uuid(args.get(0)), args.get(1), args.get(2), args.get(3), args.get(4));
            // The result UUID is the parsed first argument, not a value taken from grant.
            case "company.craft" -> { ProfessionalCrafting.grant(player, operation, args.get(0), args.get(1), bool(args.get(2))); yield uuid(args.get(0)); }
            case "company.update" -> service.update(actor, operation, uuid(args.get(0)), args.get(1), args.get(2), args.get(3));
            // Domain.Role.valueOf needs the exact enum constant name and throws
            // IllegalArgumentException for anything else.
            case "company.role" -> service.role(actor, operation, uuid(args.get(0)), uuid(args.get(1)), Domain.Role.valueOf(args.get(2)));
            case "company.dissolve" -> service.dissolve(actor, operation, uuid(args.get(0)));
            case "shares.offer" -> service.offerShares(actor, operation, uuid(args.get(0)), uuid(args.get(1)), Integer.parseInt(args.get(2)));
            case "shares.accept" -> service.acceptShares(actor, operation, uuid(args.get(0)));
            case "leadership.offer" -> service.offerLeadership(actor, operation, uuid(args.get(0)), uuid(args.get(1)));
            case "leadership.approve" -> service.approveLeadership(actor, operation, uuid(args.get(0)));
            case "leadership.accept" -> service.acceptLeadership(actor, operation, uuid(args.get(0)));
            case "leadership.cancel" -> service.cancelLeadership(actor, operation, uuid(args.get(0)));
            case "employment.propose" -> service.proposeEmployment(actor, operation, uuid(args.get(0)), uuid(args.get(1)),
                    args.get(2), Long.parseLong(args.get(3)), Math.multiplyExact(Long.parseLong(args.get(4)), 3_600_000L));
            case "employment.accept" -> service.acceptEmployment(actor, operation, uuid(args.get(0)));
            case "employment.end" -> service.endEmployment(actor, operation, uuid(args.get(0)));
            case "contract.create" -> service.contract(actor, operation, uuid(args.get(0)), uuid(args.get(1)), args.get(2),
                    Long.parseLong(args.get(3)), Instant.parse(args.get(4)).toEpochMilli());
            case "contract.transition" -> service.transition(actor, operation, uuid(args.get(0)), Domain.ContractStatus.valueOf(args.get(1)));
            case "invoice.issue" -> service.invoice(actor, operation, uuid(args.get(0)));
            // Records the payment request and then always throws, so nothing is returned or logged
            // as committed and the player sees a refusal.
            case "invoice.pay" -> { service.requestPayment(actor, uuid(args.get(0))); throw new IllegalArgumentException("Aucun paiement confirmé."); }
            case "account.link" -> service.linkAccount(actor, operation, uuid(args.get(0)));
            case "property.link" -> service.linkProperty(actor, operation, uuid(args.get(0)), uuid(args.get(1)), args.get(2));
            case "property.unlink" -> service.unlinkProperty(actor, operation, uuid(args.get(0)));
            case "business.create" -> service.establishment(actor, operation, uuid(args.get(0)), uuid(args.get(1)), args.get(2),
                    Domain.EstablishmentType.valueOf(args.get(3)), uuid(args.get(4)));
            case "business.update" -> service.updateEstablishment(actor, operation, uuid(args.get(0)), args.get(1),
                    Domain.EstablishmentType.valueOf(args.get(2)), uuid(args.get(3)));
            case "identity.register" -> service.profile(actor, operation, args.get(0));
            case "identity.citizenship" -> service.citizenship(actor, operation, uuid(args.get(0)), bool(args.get(1)), args.get(2));
            case "election.open" -> service.openElection(actor, operation, args.get(0));
            case "election.suspend" -> service.suspendElection(actor, operation, uuid(args.get(0)), bool(args.get(1)), args.get(2));
            case "election.candidate" -> service.candidate(actor, operation, uuid(args.get(0)), args.get(1));
            case "election.vote" -> service.vote(actor, operation, uuid(args.get(0)), uuid(args.get(1)));
            case "government.appoint" -> service.appoint(actor, operation, uuid(args.get(0)), args.get(1), args.get(2));
            case "government.propose" -> service.proposeLaw(actor, operation, args.get(0), args.get(1));
            case "government.vote" -> service.councilVote(actor, operation, uuid(args.get(0)), bool(args.get(1)));
            case "government.project" -> service.project(actor, operation, args.get(0), args.get(1), Long.parseLong(args.get(2)));
            case "justice.open" -> service.openCase(actor, operation, uuid(args.get(0)), args.get(1), args.get(2));
            case "justice.assign" -> service.assignJudge(actor, operation, uuid(args.get(0)), uuid(args.get(1)), args.get(2));
            case "justice.evidence" -> service.evidence(actor, operation, uuid(args.get(0)), args.get(1));
            case "justice.decide" -> service.decide(actor, operation, uuid(args.get(0)), args.get(1));
            case "justice.appeal" -> service.appeal(actor, operation, uuid(args.get(0)), args.get(1));
            case "justice.archive" -> service.archiveCase(actor, operation, uuid(args.get(0)));
            // Reached for catalog ids that have no case here.
            default -> throw new IllegalArgumentException("Action non prise en charge.");
        };
        // Written only after the switch completes, so the log holds successful actions with their
        // operation, actor and result UUIDs.
        CopainMods.LOGGER.info("copainmods action={} operation={} actor={} target={} status=committed", action, operation, actor, result);
        return result;
    }
}
