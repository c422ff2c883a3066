/*
 * Runs the company operations of the mod against one in-memory State: companies, profiles, shares,
 * employment, commercial contracts, invoices, account and property links, share and leadership
 * offers, and establishments. Write methods check any text and amounts up front, then hand a
 * lambda to mutate. mutate checks access, answers a replayed operation id from its stored receipt,
 * applies the lambda to a copy, records a receipt and an audit entry, bumps the revision, commits
 * the copy through the store, and only then swaps it in. Balances and occupation rights are asked
 * live from the economy and property adapters rather than stored. The synchronized reads and
 * writes share the instance lock, and compact works on the committed state.
 */
package be.dalbevo.copainmods.companies;

import be.dalbevo.copainmods.api.EconomyAdapter;
import be.dalbevo.copainmods.api.PropertyAdapter;
import be.dalbevo.copainmods.common.Domain.AccountLink;
import be.dalbevo.copainmods.common.Domain.AuditEntry;
import be.dalbevo.copainmods.common.Domain.CommercialContract;
import be.dalbevo.copainmods.common.Domain.Company;
import be.dalbevo.copainmods.common.Domain.CompanyEmblem;
import be.dalbevo.copainmods.common.Domain.CompanyKind;
import be.dalbevo.copainmods.common.Domain.CompanyProfile;
import be.dalbevo.copainmods.common.Domain.ContractStatus;
import be.dalbevo.copainmods.common.Domain.Employment;
import be.dalbevo.copainmods.common.Domain.Establishment;
import be.dalbevo.copainmods.common.Domain.EstablishmentType;
import be.dalbevo.copainmods.common.Domain.Invoice;
import be.dalbevo.copainmods.common.Domain.InvoiceStatus;
import be.dalbevo.copainmods.common.Domain.LeadershipOffer;
import be.dalbevo.copainmods.common.Domain.PropertyLink;
import be.dalbevo.copainmods.common.Domain.Receipt;
import be.dalbevo.copainmods.common.Domain.Role;
import be.dalbevo.copainmods.common.Domain.ShareOffer;
import be.dalbevo.copainmods.common.Domain.State;
import be.dalbevo.copainmods.contracts.ContractWorkflow;
import be.dalbevo.copainmods.permissions.AccessPolicy;
import be.dalbevo.copainmods.permissions.Permissions;
import be.dalbevo.copainmods.persistence.JournalStore;
import be.dalbevo.copainmods.persistence.StateStore;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.Normalizer;
import java.time.Clock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Service transactionnel des entreprises.
 * EvoEconomy détient les soldes; EstateMod les droits d'occupation; Copainmods conserve les faits.
 */
public class CompanyService implements AutoCloseable {
    /**
     * Server-set bounds. creationEnabled gates company creation. maxCompanies caps the active
     * companies one player directs. maxEmployees caps member entries beyond one. maxAmount bounds
     * every salary and price. maxOperations caps the number of stored receipts: past it, every new
     * operation id is refused, while replays of stored ones are still answered.
     */
    public record Limits(boolean creationEnabled, int maxCompanies, int maxEmployees, long maxAmount,
                         int maxOperations) {}
    /**
     * Final write of a prepared state. The default is StateStore::commit, bound as
     * store.commit(next). Throwing IOException makes mutate drop the prepared state and report the
     * operation as unconfirmed.
     */
    @FunctionalInterface
    public interface Committer {
        void commit(StateStore store, State next) throws IOException;
    }

    private final StateStore store;
    /**
     * Live sources: balances come from economy and occupation rights from property, and neither is
     * cached in state.
     */
    private final EconomyAdapter economy;
    private final PropertyAdapter property;
    protected final Clock clock;
    private final Limits limits;
    // Chaque mutation valide travaille sur une copie complète puis substitue l'état seulement après
    // un append durable. La substitution atomique évite qu'une lecture d'administration observe
    // une mutation durable mais encore absente de la mémoire, ou l'inverse.
    protected State state;
    // Garde consultée avant toute dissolution; accepte tout par défaut.
    private Predicate<UUID> dissolutionGuard = ignored -> true;
    /**
     * Checked by operation name at the start of mutate and of the direct entry points
     * requestPayment, ownBalance and compact.
     */
    private final AccessPolicy access;

    /**
     * Synchronized so the swap never interleaves with a running dissolve, which reads the guard
     * under the same lock. A null guard is rejected, so the field is never null.
     */
    public synchronized void dissolutionGuard(Predicate<UUID> guard) {
        this.dissolutionGuard = Objects.requireNonNull(guard);
    }

    public CompanyService(StateStore store, EconomyAdapter economy, PropertyAdapter property, Clock clock,
                          Limits limits) throws IOException {
        // Without a policy, access is a no-op lambda, so every access check passes for every actor
        // and capability.
        this(store, economy, property, clock, limits, (ignoredActor, ignoredCapability) -> {});
    }
    public CompanyService(StateStore store, EconomyAdapter economy, PropertyAdapter property, Clock clock,
                          Limits limits, AccessPolicy access) throws IOException {
        this.store = store;
        this.economy = economy;
        this.property = property;
        this.clock = clock;
        this.limits = limits;
        this.access = access;
        // The starting state is read once here; if load throws, no service is built.
        this.state = store.load();
    }

    public synchronized State snapshot() {
        // The copy is taken under the lock, so a caller sees one committed revision rather than
        // the field that later mutations replace.
        return state.copy();
    }
    /**
     * These three calls are not synchronized: they only query the adapters and never touch state.
     */
    public String diagnostic() { return economy.diagnostic() + "\n" + property.diagnostic(); }
    public boolean economyAvailable() { return economy.readable(); }
    public boolean propertyAvailable() { return property.available(); }

    /**
     * Strip runs before normalizing, so "  Acme \n" becomes "Acme", while "Ac\nme" fails the
     * control check. NFKC folds compatibility forms, so a fullwidth "Ａ" is stored as "A" and
     * collides with the plain name. The length limit counts UTF-16 units after normalization, so
     * max 48 admits 48 ASCII characters but fewer characters from outside the basic plane.
     */
    protected static String text(String value, int max) {
        if (value == null) throw new IllegalArgumentException("Texte manquant.");
        // Une forme unique bloque les noms visuellement identiques ou contenant des retours ligne.
        String clean = Normalizer.normalize(value.strip(), Normalizer.Form.NFKC);
        // codePoints() yields an unpaired surrogate as its own value, which the SURROGATE test
        // rejects, while a valid pair becomes one code point and passes. The "§" sign is refused
        // along with controls, format characters and line or paragraph separators.
        boolean unsafe = clean.codePoints().anyMatch(code -> Character.isISOControl(code) || code == '§'
                || Character.getType(code) == Character.FORMAT
                || Character.getType(code) == Character.LINE_SEPARATOR
                || Character.getType(code) == Character.PARAGRAPH_SEPARATOR
                || Character.getType(code) == Character.SURROGATE);
        // Whitespace-only input is empty after stripping and lands here too.
        if (clean.isEmpty() || clean.length() > max || unsafe) {
            throw new IllegalArgumentException("Texte invalide (1 à " + max + " caractères).");
        }
        return clean;
    }
    protected void amount(long amount) {
        // Accepts 1 through limits.maxAmount inclusive: with maxAmount 1000, 1000 passes, and 0 or
        // 1001 throw.
        if (amount <= 0 || amount > limits.maxAmount()) {
            throw new IllegalArgumentException("Montant hors limites.");
        }
    }
    protected static <T> T require(Map<UUID, T> map, UUID id) {
        // A missing key and a key mapped to null raise the same IllegalArgumentException. Tasks
        // use this to refuse unknown ids before anything is committed.
        T value = map.get(id);
        if (value == null) throw new IllegalArgumentException("Référence introuvable.");
        return value;
    }

    protected synchronized UUID mutate(UUID actor, UUID operation, String name, List<?> args,
                                       Function<State, UUID> task) {
        // Default path, committing through StateStore::commit.
        return mutate(actor, operation, name, args, task, StateStore::commit);
    }

    protected synchronized UUID mutate(UUID actor, UUID operation, String name, List<?> args,
                                       Function<State, UUID> task, Committer committer) {
        // Runs under the instance lock, and every check that reads data happens inside the task
        // against next, so two callers cannot both pass the same uniqueness test.
        Objects.requireNonNull(actor);
        Objects.requireNonNull(operation);
        // The access check comes before the replay lookup, so an actor without the capability
        // cannot read back even their own earlier result.
        access.require(actor, name);
        // L'empreinte contient l'intention complète, pas seulement le type d'action. Elle interdit
        // qu'un identifiant rejoué pointe vers une création ou un montant différent.
        String fingerprint = name + new Gson().toJson(args);
        // Receipts are keyed by operation id alone. For example, "employment.propose" plus the
        // JSON of [company, employee, "Cook", 500, 3600000] is stored; resending the same id with
        // salary 600 changes the fingerprint and is refused.
        Receipt previous = state.receipts.get(operation);
        // A replay by the same actor with the same fingerprint returns the stored result without
        // running the task again, even if the task would now fail.
        if (previous != null) {
            if (!previous.actor().equals(actor) || !previous.fingerprint().equals(fingerprint)) {
                throw new IllegalArgumentException("Identifiant d'opération déjà utilisé.");
            }
            return previous.result();
        }
        // Checked only for new ids, after the replay path, so stored operations stay answerable
        // once the cap is reached.
        if (state.receipts.size() >= limits.maxOperations()) {
            throw new IllegalArgumentException("Limite d'opérations atteinte; maintenance administrateur requise.");
        }
        // The task works on a copy. If it throws, next is dropped, state is unchanged and no
        // receipt exists, so the same operation id can be retried later.
        State next = state.copy(); UUID id = task.apply(next);
        // The receipt keeps the task's result id so a replay can return it; the audit entry stamps
        // the operation with the service clock.
        next.receipts.put(operation, new Receipt(actor, fingerprint, id));
        next.audit.add(new AuditEntry(operation, actor, name, id, clock.millis()));
        // addExact throws instead of wrapping past Long.MAX_VALUE, and it does so before anything
        // is committed.
        next.revision = Math.addExact(state.revision, 1);
        // Commit comes before the swap: a failed write leaves memory at the old revision with no
        // receipt.
        try {
            committer.commit(store, next);
        } catch (IOException error) {
            throw new IllegalStateException("Échec de sauvegarde; opération non confirmée.", error);
        }
        // Only after a durable commit does the new state become visible to later calls and
        // snapshots.
        state = next;
        return id;
    }

    public UUID create(UUID actor, UUID op, String name, String description, String sector) {
        // Plain creation with the general emblem and the default commit.
        return createTransactional(actor, op, name, description, sector, CompanyEmblem.GENERAL,
                StateStore::commit);
    }

    /**
     * Takes the emblem and a Committer, so the final write can be done by caller-supplied code.
     * Text is validated before the lock, and the cleaned values, not the raw ones, go into the
     * fingerprint.
     */
    public UUID createTransactional(UUID actor, UUID op, String name, String description, String sector,
            CompanyEmblem emblem, Committer committer) {
        String n = text(name, 48), d = text(description, 256),
                s = text(sector, 48);
        return mutate(actor, op, "company.create", List.of(n, d, s, emblem), next -> {
            // Checked inside the task, so after the replay lookup: an earlier creation is still
            // returned by its operation id after the server disables creation.
            if (!limits.creationEnabled()) throw new IllegalArgumentException("Création désactivée par le serveur.");
            // Un nom unique, sans distinction de casse, empêche une saisie dupliquée d'être acceptée.
            if (next.companies.values().stream().anyMatch(c -> c.name().equalsIgnoreCase(n))) {
                // The scan above covers inactive companies too, so a dissolved company keeps its
                // name reserved.
                throw new IllegalArgumentException("Nom déjà enregistré.");
            }
            // Only active companies where the actor holds DIRECTOR count. With maxCompanies 2, a
            // player directing two active companies is refused a third, while dissolved ones free
            // a slot.
            long directed = next.companies.values().stream()
                    .filter(c -> c.members().get(actor) == Role.DIRECTOR && c.active()).count();
            if (directed >= limits.maxCompanies()) throw new IllegalArgumentException("Nombre maximal d'entreprises dirigées atteint.");
            UUID id = UUID.randomUUID();
            // The founder is the only member, as DIRECTOR, and the company starts active.
            next.companies.put(id, new Company(id, n, d, s, actor, Map.of(actor, Role.DIRECTOR),
                    true, clock.millis()));
            // Every new company starts as a sole trader with no parent holding; 8166900 fills the
            // color slot that brand later overwrites.
            next.companyProfiles.put(id, new CompanyProfile(id, CompanyKind.SOLE_TRADER, emblem,
                    8166900, null));
            // The founder receives all 10000 share points. Transfers in this class only move
            // points between holders, so the total per company stays 10000.
            next.shares.put(id, Map.of(actor, 10000));
            return id;
        }, committer);
    }
    /**
     * Sets kind, emblem, color and parent holding together. All parsing happens before the lock,
     * so malformed input never reaches mutate.
     */
    public UUID brand(UUID actor, UUID op, UUID company, String kind, String emblem, String hex,
                      String rawParent) {
        // Requires exactly "#" plus six hex digits: "#1a2B3c" passes, while "1a2b3c" and "#fff"
        // fail.
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Couleur au format #RRGGBB requise.");
        }
        CompanyKind resolvedKind;
        CompanyEmblem resolvedEmblem;
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null; both become the same message.
        try {
            resolvedKind = CompanyKind.valueOf(kind);
            resolvedEmblem = CompanyEmblem.valueOf(emblem);
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Forme ou emblème inconnu.");
        }
        // Six hex digits always fit an int: "#FF8000" gives 0xFF8000 = 16744448.
        int color = Integer.parseInt(hex.substring(1), 16);
        UUID parsedParent = null;
        // Null or blank means no parent; anything else must parse as a UUID.
        if (rawParent != null && !rawParent.isBlank()) {
            try { parsedParent = UUID.fromString(rawParent); }
            catch (RuntimeException error) { throw new IllegalArgumentException("UUID de holding invalide."); }
        }
        UUID parent = parsedParent;
        // List.of rejects null elements, so an absent parent is fingerprinted as an empty string.
        String parentToken = parent == null ? "" : parent.toString();
        return mutate(actor, op, "company.brand",
                List.of(company, resolvedKind, resolvedEmblem, color, parentToken), next -> {
            Permissions.director(require(next.companies, company), actor);
            // A subsidiary needs a distinct parent that the same actor directs, that is active,
            // and whose profile is HOLDING. Any other kind must not name a parent.
            if (resolvedKind == CompanyKind.SUBSIDIARY) {
                if (parent == null || parent.equals(company))
                    throw new IllegalArgumentException("Une filiale doit être rattachée à une holding distincte.");
                Company parentCompany = require(next.companies, parent);
                Permissions.director(parentCompany, actor);
                if (!parentCompany.active()
                        || next.companyProfiles.get(parent).kind() != CompanyKind.HOLDING)
                    throw new IllegalArgumentException("Holding active requise.");
            } else if (parent != null)
                throw new IllegalArgumentException("Seule une filiale peut déclarer une holding parente.");
            // Les parents ne sont pas supprimés en cascade: un détachement volontaire évite de faire
            // disparaître des entreprises actives par une erreur de domaine.
            if (resolvedKind != CompanyKind.HOLDING && next.companyProfiles.values().stream()
                    .anyMatch(profile -> company.equals(profile.parentHolding())
                    && next.companies.get(profile.company()).active()))
                throw new IllegalArgumentException("Détache ou dissous les filiales actives avant de changer la forme de la holding.");
            // Reached only when the kind checks passed and, unless the new kind is HOLDING, no
            // active company names this one as its parent. Inactive subsidiaries do not block. The
            // whole profile is replaced in one put.
            next.companyProfiles.put(company, new CompanyProfile(company, resolvedKind, resolvedEmblem,
                    color, parent));
            return company;
        });
    }

    public UUID proposeEmployment(UUID actor, UUID op, UUID company, UUID employee, String job,
                                  long salary, long period) {
        String j = text(job, 64); amount(salary);
        // 3,600,000 ms is one hour and 31,536,000,000 ms is 365 days; both bounds are inclusive.
        if (period < 3_600_000L || period > 31_536_000_000L) throw new IllegalArgumentException("Période entre une heure et un an requise.");
        return mutate(actor, op, "employment.propose", List.of(company, employee, j, salary, period), next -> {
            Company c = require(next.companies, company); Permissions.director(c, actor);
            // Un dirigeant ne peut pas recevoir de proposition d'emploi dans sa propre entreprise.
            if (c.members().get(employee) == Role.DIRECTOR)
                throw new IllegalArgumentException("Le dirigeant ne peut pas s'embaucher par ce parcours.");
            // Any record for the same company and employee that is not ended blocks a new one,
            // whether it is still pending or already accepted.
            boolean active = next.employment.values().stream().anyMatch(e -> e.company().equals(company)
                    && e.employee().equals(employee) && !e.ended());
            if (active) throw new IllegalArgumentException("Proposition déjà existante.");
            UUID id = UUID.randomUUID();
            // Recorded as a pending proposal with accepted and ended both false; the employee
            // joins the member map only on acceptance.
            next.employment.put(id, new Employment(id, company, actor, employee, j, salary, period,
                    clock.millis(), false, false));
            return id;
        });
    }
    public UUID acceptEmployment(UUID actor, UUID op, UUID id) {
        return mutate(actor, op, "employment.accept", List.of(id), next -> {
            Employment e = require(next.employment, id);
            // Only the named employee can accept, and only once, before the record is ended.
            if (!e.employee().equals(actor) || e.ended() || e.accepted())
                throw new IllegalArgumentException("Proposition non disponible.");
            Company c = require(next.companies, e.company());
            // A current member always passes. Otherwise the member map must hold at most
            // maxEmployees entries: with maxEmployees 5, six entries refuse a newcomer and five
            // admit one.
            if (!c.active() || !(c.members().containsKey(actor) || c.members().size() < limits.maxEmployees() + 1))
                throw new IllegalArgumentException("Entreprise inactive ou effectif maximal atteint.");
            // An existing member, even an associate, is set to EMPLOYEE.
            HashMap<UUID, Role> members = new HashMap<>(c.members()); members.put(actor, Role.EMPLOYEE);
            next.companies.put(c.id(), new Company(c.id(), c.name(), c.description(), c.sector(),
                    c.founder(), members, c.active(), c.createdAt()));
            next.employment.put(id, new Employment(id, e.company(), e.employer(), actor, e.job(),
                    e.salary(), e.periodMillis(), e.proposedAt(), true, false));
            return id;
        });
    }
    public UUID endEmployment(UUID actor, UUID op, UUID id) {
        return mutate(actor, op, "employment.end", List.of(id), next -> {
            Employment e = require(next.employment, id); Company c = require(next.companies, e.company());
            // The employee may end their own contract; anyone else must direct the company.
            // Acceptance is not required, so this also withdraws or declines a pending proposal.
            if (!actor.equals(e.employee())) Permissions.director(c, actor);
            if (e.ended()) throw new IllegalArgumentException("Contrat déjà terminé.");
            HashMap<UUID, Role> members = new HashMap<>(c.members());
            // Le contrat sort toujours; le statut social ne descend qu'au niveau encore justifié.
            if (members.get(e.employee()) != Role.DIRECTOR) {
                // A non-director who still holds share points stays as ASSOCIATE, and one without
                // shares leaves the member map. A director keeps DIRECTOR, and only the record
                // closes.
                if (next.shares.get(c.id()).containsKey(e.employee())) {
                    members.put(e.employee(), Role.ASSOCIATE);
                } else {
                    members.remove(e.employee());
                }
            }
            next.companies.put(c.id(), new Company(c.id(), c.name(), c.description(), c.sector(),
                    c.founder(), members, c.active(), c.createdAt()));
            next.employment.put(id, new Employment(id, e.company(), e.employer(), e.employee(),
                    e.job(), e.salary(), e.periodMillis(), e.proposedAt(), e.accepted(), true));
            return id;
        });
    }

    public UUID contract(UUID actor, UUID op, UUID supplier, UUID customer, String description,
                         long price, long dueAt) {
        String d = text(description, 256); amount(price);
        return mutate(actor, op, "contract.create", List.of(supplier, customer, d, price, dueAt), next -> {
            // Checked inside the task against the clock at execution time: dueAt must be after now
            // and at most 365 days later. A replay returns the stored id without rechecking.
            if (dueAt <= clock.millis() || dueAt > clock.millis() + 31_536_000_000L)
                throw new IllegalArgumentException("Échéance entre maintenant et un an requise.");
            Permissions.director(require(next.companies, supplier), actor);
            // The customer must be another active company. The supplier only needs to be directed
            // by the actor.
            if (supplier.equals(customer) || !require(next.companies, customer).active())
                throw new IllegalArgumentException("Client invalide.");
            UUID id = UUID.randomUUID();
            // Every contract starts as DRAFT.
            next.contracts.put(id, new CommercialContract(id, supplier, customer, d, price, dueAt,
                    ContractStatus.DRAFT, clock.millis()));
            return id;
        });
    }
    public UUID transition(UUID actor, UUID op, UUID id, ContractStatus status) {
        return mutate(actor, op, "contract.transition", List.of(id, status), next -> {
            CommercialContract c = require(next.contracts, id);
            // ContractWorkflow decides which status changes are allowed; this method only decides
            // who may make them.
            ContractWorkflow.requireTransition(c.status(), status);
            // ACCEPTED and VALIDATED must come from a director of the customer. Every other target
            // must come from a director of the supplier, except DISPUTED below.
            UUID required = switch (status) {
                case ACCEPTED, VALIDATED -> c.customer();
                default -> c.supplier();
            };
            // Les actions bénéficiant au client ne peuvent pas être autorisées par le prestataire.
            // Le litige reste ouvert aux deux signataires afin de signaler un échange bloqué.
            if (status == ContractStatus.DISPUTED) {
                Company supplier = require(next.companies, c.supplier());
                Company customer = require(next.companies, c.customer());
                // A director of either company may dispute; a plain member of either side cannot.
                if (supplier.members().get(actor) != Role.DIRECTOR
                        && customer.members().get(actor) != Role.DIRECTOR) {
                    throw new IllegalArgumentException("Partie au contrat requise.");
                }
            } else Permissions.director(require(next.companies, required), actor);
            // Only the status changes; the rest of the contract is copied.
            next.contracts.put(id, new CommercialContract(id, c.supplier(), c.customer(), c.description(),
                    c.price(), c.dueAt(), status, c.createdAt()));
            return id;
        });
    }
    public UUID invoice(UUID actor, UUID op, UUID contractId) {
        return mutate(actor, op, "invoice.issue", List.of(contractId), next -> {
            CommercialContract c = require(next.contracts, contractId);
            // Issuing needs the accounting permission on the supplier, not direction.
            Permissions.accounting(require(next.companies, c.supplier()), actor);
            if (c.status() != ContractStatus.VALIDATED) throw new IllegalArgumentException("Prestation validée par le client requise.");
            // At most one invoice per contract, whatever state the existing one is in.
            if (next.invoices.values().stream().anyMatch(i -> i.contract().equals(contractId)))
                throw new IllegalArgumentException("Facture déjà émise pour ce contrat.");
            UUID id = UUID.randomUUID();
            // Issuer and recipient are the contract's supplier and customer, and price,
            // description and due date are copied from the contract.
            next.invoices.put(id, new Invoice(id, contractId, c.supplier(), c.customer(),
                    c.description(), c.price(), c.dueAt(), InvoiceStatus.ISSUED));
            return id;
        });
    }
    /**
     * Bypasses mutate, so it records no receipt, audit entry or revision. After the access and
     * accounting checks on the paying company, the outcome is left to
     * economy.requireConfirmedTransfers, and the invoice is not changed here.
     */
    public synchronized void requestPayment(UUID actor, UUID invoiceId) {
        access.require(actor, "invoice.pay");
        Invoice invoice = require(state.invoices, invoiceId);
        Company payer = require(state.companies, invoice.recipient());
        Permissions.accounting(payer, actor);
        // Le paiement exige des virements confirmés par l'adaptateur économique.
        economy.requireConfirmedTransfers();
    }

    public UUID linkAccount(UUID actor, UUID op, UUID company) {
        return mutate(actor, op, "account.link", List.of(company), next -> {
            Company c = require(next.companies, company);
            Permissions.director(c, actor);
            // Runs inside the task, so a missing integration refuses before anything is committed.
            if (!economy.readable()) throw new IllegalArgumentException("Intégration de lecture vérifiée requise.");
            // La valeur retournée est ignorée: l'API est utilisée uniquement comme preuve de liaison
            // sans copier ni exposer le solde personnel dans un agrégat d'entreprise.
            economy.personalBalance(actor);
            // Keyed by company, so relinking replaces the earlier link. The link names the linking
            // director's own account, and acceptLeadership removes it when direction changes.
            next.accounts.put(company, new AccountLink(company, actor, "evoeconomy", actor.toString()));
            return company;
        });
    }
    public synchronized long ownBalance(UUID actor) {
        // Only the generic "use" capability is needed, and the balance read is the actor's own.
        access.require(actor, "use");
        return economy.personalBalance(actor);
    }

    public UUID linkProperty(UUID actor, UUID op, UUID company, UUID estate, String label) {
        String l = text(label, 64);
        return mutate(actor, op, "property.link", List.of(company, estate, l), next -> {
            Permissions.director(require(next.companies, company), actor);
            // Occupation is checked for the linking director now. revalidateProperties and
            // mayOperate check it again later against the recorded occupant.
            if (!property.mayOperate(estate, actor))
                throw new IllegalArgumentException("Droit d'occupation EstateMod non vérifié.");
            // At most one valid link per estate across all companies; an invalidated link no
            // longer blocks relinking.
            boolean exists = next.properties.values().stream()
                    .anyMatch(p -> p.property().equals(estate) && p.valid());
            if (exists) throw new IllegalArgumentException("Bien déjà associé.");
            UUID id = UUID.randomUUID();
            next.properties.put(id, new PropertyLink(id, company, estate, actor, l, true, clock.millis()));
            return id;
        });
    }

    /** Révoque les liaisons dont l'occupation n'est plus vérifiée. */
    public synchronized void revalidateProperties() {
        // Chaque révocation est une opération distincte attribuée à l'acteur système (UUID nul).
        List<PropertyLink> invalid = state.properties.values().stream()
                .filter(PropertyLink::valid).filter(p -> !property.mayOperate(p.property(), p.occupant())).toList();
        // The invalid list is built once from the committed state before any revocation. Each
        // revocation runs mutate with the nil UUID as actor and a fresh random operation id, so it
        // gets its own receipt, audit entry and revision and counts toward maxOperations. The
        // access policy is asked about the nil actor too. If one mutate throws, earlier
        // revocations stay committed and the rest are skipped. mutate re-enters the lock this
        // method already holds.
        for (PropertyLink p : invalid) mutate(new UUID(0L, 0L), UUID.randomUUID(),
                "property.revoke", List.of(p.id()), next -> {
            // Only valid flips to false and the timestamp is refreshed; company, estate, occupant
            // and label are kept.
            next.properties.put(p.id(), new PropertyLink(p.id(), p.company(), p.property(),
                    p.occupant(), p.label(), false, clock.millis()));
            return p.id();
        });
    }
    public synchronized boolean mayOperate(UUID actor, UUID propertyId) {
        // Reads committed state, not a task's copy, and unknown link ids throw instead of
        // returning false.
        PropertyLink p = require(state.properties, propertyId);
        Company c = require(state.companies, p.company());
        // True only when the link is valid, the company active, the actor a member, and the
        // recorded occupant, not the actor, still passes the adapter's live check.
        return p.valid() && c.active() && c.members().containsKey(actor) && property.mayOperate(p.property(), p.occupant());
    }
    public UUID dissolve(UUID actor, UUID op, UUID company) {
        return mutate(actor, op, "company.dissolve", List.of(company), next -> {
            Company c = require(next.companies, company);
            // Only the director may dissolve, and the guard is consulted only after that check.
            Permissions.director(c, actor);
            // La garde installée peut refuser la dissolution tant que des fonds restent liés.
            if (!dissolutionGuard.test(company)) {
                throw new IllegalArgumentException("Ferme la banque et restitue ses fonds avant de dissoudre la société.");
            }
            // Only a HOLDING must be clear of active subsidiaries; a subsidiary can dissolve on
            // its own.
            CompanyProfile profile = next.companyProfiles.get(company);
            if (profile.kind() == CompanyKind.HOLDING && next.companyProfiles.values().stream()
                    .anyMatch(other -> company.equals(other.parentHolding()) && next.companies.get(other.company()).active())) {
                throw new IllegalArgumentException("Détache ou dissous les filiales actives avant la holding.");
            }
            // Every contract involving the company must be ARCHIVED or CANCELLED, so a DRAFT
            // blocks as much as a DISPUTED one.
            if (next.contracts.values().stream().anyMatch(k -> (k.supplier().equals(company)
                    || k.customer().equals(company)) && k.status() != ContractStatus.ARCHIVED
                    && k.status() != ContractStatus.CANCELLED)) {
                throw new IllegalArgumentException("Contrats à clôturer avant dissolution.");
            }
            // Aucun rapprochement de facture n'est disponible: toute facture liée bloque la dissolution.
            if (next.invoices.values().stream().anyMatch(i -> i.issuer().equals(company)
                    || i.recipient().equals(company))) {
                throw new IllegalArgumentException("Factures à rapprocher avant dissolution; rapprochement non disponible.");
            }
            // Dissolution deactivates without deleting: members stay listed and, since creation
            // checks all companies, the name stays taken.
            next.companies.put(company, new Company(c.id(), c.name(), c.description(), c.sector(),
                    c.founder(), c.members(), false, c.createdAt()));
            // Every employment record of the company is marked ended, pending proposals included.
            next.employment.replaceAll((employmentId, employment) -> employment.company().equals(company)
                    ? new Employment(employmentId, employment.company(), employment.employer(),
                    employment.employee(), employment.job(), employment.salary(),
                    employment.periodMillis(), employment.proposedAt(), employment.accepted(), true)
                    : employment);
            // All its property links are invalidated with a fresh timestamp. Shares, offers,
            // establishments and the account link are left as they are.
            next.properties.replaceAll((linkId, link) -> link.company().equals(company)
                    ? new PropertyLink(linkId, link.company(), link.property(), link.occupant(),
                    link.label(), false, clock.millis()) : link);
            return company;
        });
    }

    public UUID update(UUID actor, UUID op, UUID company, String name, String description, String sector) {
        String n = text(name, 48), d = text(description, 256),
                s = text(sector, 48);
        return mutate(actor, op, "company.update", List.of(company, n, d, s), next -> {
            Company c = require(next.companies, company);
            Permissions.director(c, actor);
            // Case-insensitive uniqueness against every other company, active or not. Keeping
            // one's own name, even with new casing, passes.
            boolean taken = next.companies.values().stream()
                    .anyMatch(other -> !other.id().equals(company) && other.name().equalsIgnoreCase(n));
            if (taken) throw new IllegalArgumentException("Nom déjà utilisé.");
            // Replaces name, description and sector; founder, members and creation time are
            // carried over.
            next.companies.put(company, new Company(company, n, d, s, c.founder(), c.members(),
                    true, c.createdAt()));
            return company;
        });
    }

    public UUID role(UUID actor, UUID op, UUID company, UUID member, Role role) {
        return mutate(actor, op, "company.role", List.of(company, member, role), next -> {
            Company c = require(next.companies, company);
            // La direction ne change pas par cette action; seul le transfert de direction la modifie.
            Permissions.director(c, actor);
            // Requires an existing member. Granting DIRECTOR or changing a director's role is
            // refused, so direction moves only through the leadership offer methods.
            if (!c.members().containsKey(member) || role == Role.DIRECTOR
                    || c.members().get(member) == Role.DIRECTOR) {
                throw new IllegalArgumentException("Membre requis; la direction n'est pas modifiable par cette action.");
            }
            // The role is set as given, without touching shares or employment records; an
            // associate can become EMPLOYEE this way.
            HashMap<UUID, Role> members = new HashMap<>(c.members()); members.put(member, role);
            next.companies.put(company, new Company(company, c.name(), c.description(), c.sector(),
                    c.founder(), members, true, c.createdAt()));
            return company;
        });
    }

    public UUID offerShares(UUID actor, UUID op, UUID company, UUID buyer, int points) {
        return mutate(actor, op, "shares.offer", List.of(company, buyer, points), next -> {
            Company c = require(next.companies, company);
            // The seller must hold at least the offered points now: with 3000 held, 3000 passes
            // and 3001 fails. The points are not reserved, so acceptShares checks the holding
            // again. The buyer need not be a member yet.
            if (!c.active() || actor.equals(buyer) || points <= 0
                    || points > next.shares.get(company).getOrDefault(actor, 0)) {
                throw new IllegalArgumentException("Parts détenues insuffisantes ou cession invalide.");
            }
            // Une seule promesse active évite la superposition de cessions.
            boolean active = next.shareOffers.values().stream().anyMatch(offer -> offer.company().equals(company)
                    && offer.seller().equals(actor) && !offer.accepted() && offer.expiresAt() > clock.millis());
            // One pending, unexpired offer per seller and company; an expired or accepted one no
            // longer counts.
            if (active) throw new IllegalArgumentException("Une offre de cession est déjà en cours.");
            UUID id = UUID.randomUUID();
            // 604,800,000 ms puts expiry seven days after creation.
            next.shareOffers.put(id, new ShareOffer(id, company, actor, buyer, points,
                    clock.millis() + 604_800_000L, false));
            return id;
        });
    }

    public UUID acceptShares(UUID actor, UUID op, UUID offerId) {
        return mutate(actor, op, "shares.accept", List.of(offerId), next -> {
            ShareOffer offer = require(next.shareOffers, offerId);
            Company c = require(next.companies, offer.company());
            // Only the named buyer, before expiry and only once. Expiry is exclusive, so at
            // exactly expiresAt the offer is already refused.
            if (!c.active() || !actor.equals(offer.buyer()) || offer.accepted()
                    || clock.millis() >= offer.expiresAt()) {
                throw new IllegalArgumentException("Offre de parts indisponible.");
            }
            HashMap<UUID, Integer> shares = new HashMap<>(next.shares.get(c.id()));
            int sellerBefore = shares.getOrDefault(offer.seller(), 0);
            // The seller's holding may have changed since the offer was made, so it is checked
            // against the current map.
            if (sellerBefore < offer.basisPoints()) {
                throw new IllegalArgumentException("Parts du cédant insuffisantes.");
            }
            // A seller who gives away everything is removed rather than kept at zero, so the keys
            // stay exactly the current holders, which leadership offers use as the voter set.
            // Example: 10000 held and 2500 sold leaves 7500; 10000 sold removes the seller.
            if (sellerBefore == offer.basisPoints()) shares.remove(offer.seller());
            else shares.put(offer.seller(), sellerBefore - offer.basisPoints());
            // merge adds to any points the buyer already holds; addExact throws on int overflow.
            shares.merge(actor, offer.basisPoints(), Math::addExact);
            HashMap<UUID, Role> members = new HashMap<>(c.members());
            // Un nouvel associé compte dans l'effectif maximal de l'entreprise.
            if (!members.containsKey(actor) && members.size() >= limits.maxEmployees() + 1) {
                // The cap applies only to newcomers: with maxEmployees 5 and six entries, a new
                // buyer is refused while an existing member may still buy. The throw discards the
                // share changes above along with next.
                throw new IllegalArgumentException("Effectif maximal atteint.");
            }
            // An existing member keeps their role and only a newcomer becomes ASSOCIATE; the
            // seller's role is not changed here.
            members.putIfAbsent(actor, Role.ASSOCIATE);
            next.companies.put(c.id(), new Company(c.id(), c.name(), c.description(), c.sector(),
                    c.founder(), members, true, c.createdAt()));
            // Stored as an immutable copy, like the founder's Map.of.
            next.shares.put(c.id(), Map.copyOf(shares));
            next.shareOffers.put(offerId, new ShareOffer(offerId, c.id(), offer.seller(), actor,
                    offer.basisPoints(), offer.expiresAt(), true));
            return offerId;
        });
    }

    public UUID unlinkProperty(UUID actor, UUID op, UUID link) {
        return mutate(actor, op, "property.unlink", List.of(link), next -> {
            PropertyLink p = require(next.properties, link);
            Permissions.director(require(next.companies, p.company()), actor);
            // Marks the link invalid, and on an already invalid link this only refreshes the
            // timestamp. mayOperate then fails for establishments on it.
            next.properties.put(link, new PropertyLink(link, p.company(), p.property(), p.occupant(),
                    p.label(), false, clock.millis()));
            return link;
        });
    }
    public UUID offerLeadership(UUID actor, UUID op, UUID company, UUID successor) {
        return mutate(actor, op, "leadership.offer", List.of(company, successor), next -> {
            Company c = require(next.companies, company);
            Permissions.director(c, actor);
            // The successor must already be a member other than the proposer.
            if (actor.equals(successor) || !c.members().containsKey(successor)) {
                throw new IllegalArgumentException("Successeur membre distinct requis.");
            }
            // One pending, unexpired offer per company, whoever proposed it.
            boolean active = next.leadershipOffers.values().stream().anyMatch(offer -> offer.company().equals(company)
                    && !offer.accepted() && offer.expiresAt() > clock.millis());
            if (active) throw new IllegalArgumentException("Proposition de direction déjà en cours.");
            // Tous les détenteurs de parts doivent approuver; le dirigeant associé approuve d'office.
            Set<UUID> eligible = next.shares.get(company).keySet();
            // The eligible set is frozen from the share holders at offer time, and a proposer who
            // holds shares counts as having approved.
            Set<UUID> approved = eligible.contains(actor) ? Set.of(actor) : Set.of();
            UUID id = UUID.randomUUID();
            // Seven-day expiry, as for share offers.
            next.leadershipOffers.put(id, new LeadershipOffer(id, company, actor, successor,
                    eligible, approved, clock.millis() + 604_800_000L, false));
            return id;
        });
    }

    public UUID approveLeadership(UUID actor, UUID op, UUID offerId) {
        return mutate(actor, op, "leadership.approve", List.of(offerId), next -> {
            LeadershipOffer offer = require(next.leadershipOffers, offerId);
            // An approver must be in the frozen eligible set, must not have approved yet, and must
            // still hold shares now.
            if (offer.accepted() || clock.millis() >= offer.expiresAt() || !offer.eligible().contains(actor)
                    || offer.approved().contains(actor)
                    || !next.shares.get(offer.company()).containsKey(actor)) {
                throw new IllegalArgumentException("Approbation indisponible.");
            }
            HashSet<UUID> approved = new HashSet<>(offer.approved()); approved.add(actor);
            next.leadershipOffers.put(offerId, new LeadershipOffer(offerId, offer.company(),
                    offer.director(), offer.successor(), offer.eligible(), approved,
                    offer.expiresAt(), false));
            return offerId;
        });
    }
    public UUID acceptLeadership(UUID actor, UUID op, UUID offerId) {
        return mutate(actor, op, "leadership.accept", List.of(offerId), next -> {
            LeadershipOffer offer = require(next.leadershipOffers, offerId);
            Company c = require(next.companies, offer.company());
            // Besides the successor's own acceptance, every eligible holder must have approved,
            // and the current holder set must equal the frozen one. Example: if a holder sold all
            // points to a newcomer after the offer, the sets differ and the offer can never
            // complete, so a new offer is needed.
            if (offer.accepted() || clock.millis() >= offer.expiresAt() || !actor.equals(offer.successor())
                    || !c.members().containsKey(actor) || !offer.approved().containsAll(offer.eligible())
                    || !next.shares.get(c.id()).keySet().equals(offer.eligible())) {
                throw new IllegalArgumentException("Consentement unanime des associés et acceptation du successeur requis.");
            }
            // Le proposant doit toujours diriger et le successeur rester sous le nombre maximal
            // d'entreprises dirigées.
            Permissions.director(c, offer.director());
            // Counts the successor's active directed companies before the switch: with
            // maxCompanies 1, a successor already directing one active company is refused.
            long active = next.companies.values().stream().filter(company -> company.active()
                    && company.members().get(actor) == Role.DIRECTOR).count();
            if (active >= limits.maxCompanies()) throw new IllegalArgumentException("Nombre maximal d'entreprises dirigées atteint.");
            HashMap<UUID, Role> members = new HashMap<>(c.members());
            // The outgoing director becomes ASSOCIATE if still holding shares, otherwise EMPLOYEE,
            // and stays a member either way.
            members.put(offer.director(), next.shares.get(c.id()).containsKey(offer.director()) ? Role.ASSOCIATE : Role.EMPLOYEE);
            members.put(actor, Role.DIRECTOR);
            next.companies.put(c.id(), new Company(c.id(), c.name(), c.description(), c.sector(),
                    c.founder(), members, true, c.createdAt()));
            // The company's account link named the previous director's account, so it is removed
            // and must be linked again.
            next.accounts.remove(c.id());
            next.leadershipOffers.put(offerId, new LeadershipOffer(offerId, c.id(), offer.director(),
                    actor, offer.eligible(), offer.approved(), offer.expiresAt(), true));
            return offerId;
        });
    }
    public UUID cancelLeadership(UUID actor, UUID op, UUID offerId) {
        return mutate(actor, op, "leadership.cancel", List.of(offerId), next -> {
            LeadershipOffer offer = require(next.leadershipOffers, offerId);
            // Requires direction of the company at cancel time, and an accepted offer cannot be
            // cancelled.
            Permissions.director(require(next.companies, offer.company()), actor);
            if (offer.accepted()) throw new IllegalArgumentException("Direction déjà transférée.");
            // Cancelling sets expiresAt to now, so every check treats the offer as expired from
            // then on, which also frees the company for a new offer. The record stays in the map,
            // not accepted.
            next.leadershipOffers.put(offerId, new LeadershipOffer(offerId, offer.company(),
                    offer.director(), offer.successor(), offer.eligible(), offer.approved(),
                    clock.millis(), false));
            return offerId;
        });
    }

    public UUID establishment(UUID actor, UUID op, UUID company, UUID propertyLink, String name,
                              EstablishmentType type, UUID manager) {
        String n = text(name, 64);
        return mutate(actor, op, "business.create", List.of(company, propertyLink, n, type, manager), next -> {
            Company c = require(next.companies, company); Permissions.director(c, actor);
            PropertyLink p = require(next.properties, propertyLink);
            // mayOperate reads the committed state, not next, but nothing in this task has changed
            // next before the call, so both agree. The link must belong to this company and be
            // operable by the acting director, and the manager must be a member.
            if (!p.company().equals(company) || !mayOperate(actor, propertyLink) || !c.members().containsKey(manager)) {
                throw new IllegalArgumentException("Liaison immobilière exploitable et responsable membre requis.");
            }
            // One establishment per property link, even if that link was later invalidated.
            if (next.establishments.values().stream().anyMatch(e -> e.propertyLink().equals(propertyLink))) {
                throw new IllegalArgumentException("Établissement déjà déclaré sur cette liaison.");
            }
            UUID id = UUID.randomUUID();
            next.establishments.put(id, new Establishment(id, company, propertyLink, n, type, manager));
            return id;
        });
    }
    public UUID updateEstablishment(UUID actor, UUID op, UUID id, String name,
                                    EstablishmentType type, UUID manager) {
        String n = text(name, 64);
        return mutate(actor, op, "business.update", List.of(id, n, type, manager), next -> {
            // Company and property link stay fixed; only name, type and manager change.
            Establishment e = require(next.establishments, id); Company c = require(next.companies, e.company());
            Permissions.director(c, actor);
            // Occupation is checked again on every update, so an establishment whose link lost its
            // rights cannot be edited.
            if (!mayOperate(actor, e.propertyLink()) || !c.members().containsKey(manager)) {
                throw new IllegalArgumentException("Occupation et responsable actif requis.");
            }
            next.establishments.put(id, new Establishment(id, e.company(), e.propertyLink(), n, type, manager));
            return id;
        });
    }
    public synchronized boolean establishmentUsable(UUID actor, UUID id) {
        Establishment e = require(state.establishments, id);
        // Usable only while the manager is still a member and the link passes every mayOperate
        // check for this actor.
        return state.companies.get(e.company()).members().containsKey(e.manager())
                && mayOperate(actor, e.propertyLink());
    }

    /**
     * Closes only the store, without taking the lock; the adapters are not closed here.
     */
    @Override public void close() throws IOException { store.close(); }
    /** Compaction manuelle: l'état confirmé devient le nouveau point de départ. */
    public synchronized void compact(UUID actor) throws IOException {
        // Runs under the lock, so compaction sees the committed state and no mutation can swap it
        // midway.
        access.require(actor, "storage.compact");
        store.compact(state);
    }

    /** Vérification manuelle de la chaîne et du rejeu courant. */
    public synchronized void verify() throws IOException { JournalStore.verify(state); }
}
