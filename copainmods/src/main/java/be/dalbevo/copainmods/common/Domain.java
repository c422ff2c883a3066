/*
 * Holds the shared data model: enums for roles, statuses and kinds, immutable records for
 * companies, employment, contracts, invoices, civic and legal items, and a mutable State that
 * gathers them into UUID-keyed maps. Records that carry collections copy them in their compact
 * constructors, so a record never reflects later changes to the map, set or list it was built
 * from. State.copy gives a snapshot whose top-level maps and audit list can be edited without
 * touching the source, while the records inside are shared between both.
 */
package be.dalbevo.copainmods.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Domain {
    private Domain() {}

    public enum Role { DIRECTOR, ACCOUNTANT, EMPLOYEE, ASSOCIATE }

    public enum CompanyKind { SOLE_TRADER, PARTNERSHIP, HOLDING, SUBSIDIARY }

    public enum CompanyEmblem { GENERAL, BANK, INDUSTRY, ENERGY, RETAIL, LOGISTICS, CONSTRUCTION, AGRICULTURE, REAL_ESTATE, SERVICES, MANUFACTURING }

    public enum ContractStatus { DRAFT, PUBLISHED, ACCEPTED, DELIVERED, VALIDATED, DISPUTED, CANCELLED, ARCHIVED }
    public enum InvoiceStatus { ISSUED, CANCELLED }

    public enum EstablishmentType { MAGASIN, USINE, ENTREPOT, BUREAU, FERME, LABORATOIRE, RESTAURANT, LOGISTIQUE }

    public record Establishment(UUID id, UUID company, UUID propertyLink, String name, EstablishmentType type, UUID manager) {}

    public record Company(UUID id, String name, String description, String sector, UUID founder, Map<UUID, Role> members, boolean active, long createdAt) {
        /**
         * Map.copyOf makes members unmodifiable and throws NullPointerException on a null map, a
         * null key or a null role; its iteration order is unspecified, unlike the LinkedHashMaps
         * in State.
         */
        public Company { members = Map.copyOf(members); }
    }

    public record CompanyProfile(UUID company, CompanyKind kind, CompanyEmblem emblem, int colorRgb, UUID parentHolding) {}

    public record Employment(UUID id, UUID company, UUID employer, UUID employee, String job, long salary, long periodMillis, long proposedAt, boolean accepted, boolean ended) {}

    public record CommercialContract(UUID id, UUID supplier, UUID customer, String description, long price, long dueAt, ContractStatus status, long createdAt) {}

    public record Invoice(UUID id, UUID contract, UUID issuer, UUID recipient, String description, long amount, long dueAt, InvoiceStatus status) {}

    public record PropertyLink(UUID id, UUID company, UUID property, UUID occupant, String label, boolean valid, long checkedAt) {}

    public record AccountLink(UUID company, UUID owner, String provider, String account) {}

    public record Receipt(UUID actor, String fingerprint, UUID result) {}

    public record AuditEntry(UUID id, UUID actor, String action, UUID target, long at) {}

    public record ShareOffer(UUID id, UUID company, UUID seller, UUID buyer, int basisPoints, long expiresAt, boolean accepted) {}

    public record LeadershipOffer(UUID id, UUID company, UUID director, UUID successor, Set<UUID> eligible, Set<UUID> approved, long expiresAt, boolean accepted) {
        /**
         * Both sets become unmodifiable copies, so recording an approval means building a new
         * offer; a null element in either set throws NullPointerException.
         */
        public LeadershipOffer { eligible = Set.copyOf(eligible); approved = Set.copyOf(approved); }
    }

    public record Identity(UUID player, String rpName, long arrivedAt, boolean citizen) {}

    public record Election(UUID id, String reason, long nominationsEnd, long votingEnd, long termMillis, Set<UUID> electorate,
                           Map<UUID, String> candidates, Set<String> voted, Map<UUID, Integer> totals, String salt, boolean suspended,
                           boolean finished, UUID winner) {
        /**
         * All four collections become unmodifiable copies, so adding a candidate, a vote marker or
         * a total produces a new Election rather than a change in place; any null key, value or
         * element throws NullPointerException.
         */
        public Election { electorate = Set.copyOf(electorate); candidates = Map.copyOf(candidates); voted = Set.copyOf(voted); totals = Map.copyOf(totals); }
    }

    public record Government(UUID mayor, long termEnd, Map<UUID, String> council) {
        /**
         * The council map is copied unmodifiable, so changing a seat means building a new
         * Government and assigning it to State.government.
         */
        public Government { council = Map.copyOf(council); }
    }

    public record Law(UUID id, UUID proposer, String title, String text, Set<UUID> eligible, Map<UUID, Boolean> votes,
                      String status, long createdAt) {
        public Law { eligible = Set.copyOf(eligible); votes = Map.copyOf(votes); }
    }

    public record PublicProject(UUID id, UUID proposer, String title, String description, long proposedCost, long createdAt) {}

    public record LegalCase(UUID id, UUID plaintiff, UUID defendant, UUID judge, String title, String description,
                            List<String> evidence, String status, String decision, boolean appealed, long createdAt) {
        /**
         * List.copyOf keeps the evidence order but rejects null entries and makes the list
         * unmodifiable.
         */
        public LegalCase { evidence = List.copyOf(evidence); }
    }

    /**
     * Mutable container whose public maps are edited in place; LinkedHashMap keeps insertion
     * order, so iterating companies, contracts or elections visits them in the order they were
     * added.
     */
    public static final class State {
        public int schema = 3;
        public long revision;
        public Map<UUID, Company> companies = new LinkedHashMap<>();
        public Map<UUID, CompanyProfile> companyProfiles = new LinkedHashMap<>();
        public Map<UUID, Employment> employment = new LinkedHashMap<>();
        public Map<UUID, CommercialContract> contracts = new LinkedHashMap<>();
        public Map<UUID, Invoice> invoices = new LinkedHashMap<>();
        public Map<UUID, PropertyLink> properties = new LinkedHashMap<>();
        public Map<UUID, AccountLink> accounts = new LinkedHashMap<>();
        public Map<UUID, Receipt> receipts = new LinkedHashMap<>();
        public List<AuditEntry> audit = new ArrayList<>();
        /**
         * Outer key is a company, inner map goes from a UUID to an Integer; unlike the other maps,
         * each entry here is itself a map, which is why copy treats it separately.
         */
        public Map<UUID, Map<UUID, Integer>> shares = new LinkedHashMap<>();
        public Map<UUID, ShareOffer> shareOffers = new LinkedHashMap<>();
        public Map<UUID, LeadershipOffer> leadershipOffers = new LinkedHashMap<>();
        public Map<UUID, Establishment> establishments = new LinkedHashMap<>();
        public Map<UUID, Identity> identities = new LinkedHashMap<>();
        public Map<UUID, Election> elections = new LinkedHashMap<>();
        /**
         * Starts with no mayor, a term end of 0 and an empty council; being a record, it is
         * replaced whole rather than edited.
         */
        public Government government = new Government(null, 0, Map.of());
        public Map<UUID, Law> laws = new LinkedHashMap<>();
        public Map<UUID, PublicProject> projects = new LinkedHashMap<>();
        public Map<UUID, LegalCase> cases = new LinkedHashMap<>();

        /**
         * Top-level collections are new, so put, remove or audit.add on the copy leave this
         * instance unchanged; the records are shared rather than duplicated, which holds because
         * they are immutable, and revision is carried over unchanged.
         */
        public State copy() {
            State n = new State();
            n.revision = revision;
            n.companies.putAll(companies); n.companyProfiles.putAll(companyProfiles);
            n.employment.putAll(employment); n.contracts.putAll(contracts); n.invoices.putAll(invoices);
            n.properties.putAll(properties); n.accounts.putAll(accounts); n.receipts.putAll(receipts); n.audit.addAll(audit);
            // Each inner share map is copied with Map.copyOf, so in the copy it is unmodifiable: a
            // write must put a fresh map for that company, since editing the existing one throws
            // UnsupportedOperationException.
            shares.forEach((id, owners) -> n.shares.put(id, Map.copyOf(owners)));
            n.shareOffers.putAll(shareOffers);
            n.identities.putAll(identities); n.elections.putAll(elections); n.leadershipOffers.putAll(leadershipOffers);
            n.establishments.putAll(establishments);
            n.government = government; n.laws.putAll(laws); n.projects.putAll(projects); n.cases.putAll(cases);
            return n;
        }
    }
}
