/*
 * Keeps the civic side of the shared state: player identities and citizenship, timed mayoral
 * elections, a mayor-led council that proposes and votes on laws and records public projects, and
 * a small court-case workflow. It extends CompanyService and reuses its mutate, require, text and
 * amount helpers. Change methods pass text arguments through text first, then hand mutate an
 * operation kind, an argument list and a lambda that edits the Domain.State and returns the
 * affected id. Time comes from the injected clock, and advanceElections must be called for
 * elections past their voting end to be finalized and a mayor installed.
 */
package be.dalbevo.copainmods.government;

import be.dalbevo.copainmods.api.EconomyAdapter;
import be.dalbevo.copainmods.api.PropertyAdapter;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.companies.CompanyService;
import be.dalbevo.copainmods.permissions.AccessPolicy;
import be.dalbevo.copainmods.persistence.StateStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Municipal government, elections and justice.
 */
public final class CivicService extends CompanyService {
    /**
     * Durations and the citizenship default used when elections open and when identities are first
     * registered.
     */
    private final CivicLimits civic;

    /** Nominations, voting and term durations in milliseconds. */
    public record CivicLimits(long nominationsMillis, long votingMillis, long termMillis, boolean automaticCitizenship) {
        /**
         * Rejects any duration under 60,000 ms, so each phase and each term lasts at least one
         * minute.
         */
        public CivicLimits {
            if (nominationsMillis < 60_000 || votingMillis < 60_000 || termMillis < 60_000) {
                throw new IllegalArgumentException("Durées municipales trop courtes");
            }
        }
    }

    /**
     * All collaborators except the civic limits go straight to CompanyService.
     */
    public CivicService(
            StateStore store,
            EconomyAdapter economy,
            PropertyAdapter properties,
            Clock clock,
            Limits limits,
            AccessPolicy access,
            CivicLimits civic
    ) throws IOException {
        super(store, economy, properties, clock, limits, access);
        this.civic = civic;
    }

    /**
     * Throws both when the player has no identity (through require) and when the identity exists
     * but is not a citizen.
     */
    private static void citizen(Domain.State s, UUID actor) {
        var identity = require(s.identities, actor);
        if (!identity.citizen()) throw new IllegalArgumentException("Citoyenneté requise.");
    }

    /**
     * A null or different mayor fails the equals test, and a mandate counts as ended from termEnd
     * onward, so now equal to termEnd is already refused.
     */
    private void mayor(Domain.State s, UUID actor) {
        if (!actor.equals(s.government.mayor()) || clock.millis() >= s.government.termEnd()) {
            throw new IllegalArgumentException("Mandat de maire actif requis.");
        }
    }

    /**
     * A repeat registration only renames the player: the first arrival time and the current
     * citizenship flag carry over. Only a first registration takes automaticCitizenship from the
     * limits.
     */
    public UUID profile(UUID actor, UUID op, String rpName) {
        String name = text(rpName, 48);
        return mutate(actor, op, "identity.register", java.util.List.of(name), s -> {
            var old = s.identities.get(actor);
            s.identities.put(actor, new Domain.Identity(
                    actor,
                    name,
                    old == null ? clock.millis() : old.arrivedAt(),
                    old == null ? civic.automaticCitizenship() : old.citizen()
            ));
            return actor;
        });
    }

    /**
     * Fails through require if the target player never registered. The name and arrival time are
     * kept, and only the citizen flag changes.
     */
    public UUID citizenship(UUID actor, UUID op, UUID player, boolean citizen, String reason) {
        String why = text(reason, 256);
        return mutate(actor, op, "identity.citizenship", java.util.List.of(player, citizen, why), s -> {
            var old = require(s.identities, player);
            s.identities.put(player, new Domain.Identity(player, old.rpName(), old.arrivedAt(), citizen));
            return player;
        });
    }

    public UUID openElection(UUID actor, UUID op, String reason) {
        String why = text(reason, 256);
        return mutate(actor, op, "election.open", java.util.List.of(why), s -> {
            // Only one unfinished election may exist at a time; a suspended one still counts as
            // unfinished and blocks a new one.
            if (s.elections.values().stream().anyMatch(v -> !v.finished())) {
                throw new IllegalArgumentException("Une élection est déjà en cours.");
            }
            // The electorate is a snapshot of citizens at opening time, so players who become
            // citizens later cannot stand or vote in this election.
            var electorate = new java.util.HashSet<UUID>();
            for (var identity : s.identities.values()) if (identity.citizen()) electorate.add(identity.player());
            if (electorate.isEmpty()) throw new IllegalArgumentException("Aucun citoyen inscrit.");
            UUID id = UUID.randomUUID();
            // Nominations end nominationsMillis after now, and voting ends votingMillis after
            // that. With one-minute limits opened at t, candidates can register until t+60,000 and
            // votes are taken from t+60,000 until t+120,000. addExact throws on overflow instead
            // of wrapping.
            long nominations = Math.addExact(clock.millis(), civic.nominationsMillis());
            s.elections.put(id, new Domain.Election(
                    id, why, nominations, Math.addExact(nominations, civic.votingMillis()), civic.termMillis(),
                    electorate, Map.of(), java.util.Set.of(), Map.of(), UUID.randomUUID().toString(), false, false, null
            ));
            return id;
        });
    }

    /**
     * Suspending and resuming both rebuild the record with finished false and no winner;
     * candidates, tokens and totals are kept.
     */
    public UUID suspendElection(UUID actor, UUID op, UUID election, boolean suspended, String reason) {
        String why = text(reason, 256);
        return mutate(actor, op, "election.suspend", java.util.List.of(election, suspended, why), s -> {
            var old = require(s.elections, election);
            if (old.finished()) throw new IllegalArgumentException("Élection terminée.");
            s.elections.put(election, electionCopy(old, old.candidates(), old.voted(), old.totals(), suspended, false, null));
            return election;
        });
    }

    public UUID candidate(UUID actor, UUID op, UUID election, String manifesto) {
        String text = text(manifesto, 256);
        return mutate(actor, op, "election.candidate", java.util.List.of(election, text), s -> {
            citizen(s, actor);
            var old = require(s.elections, election);
            // Candidacy is open only before nominationsEnd, on an election neither suspended nor
            // finished, to a member of the electorate who has not yet registered.
            if (old.suspended() || old.finished() || clock.millis() >= old.nominationsEnd() || !old.electorate().contains(actor)
                    || old.candidates().containsKey(actor)) {
                throw new IllegalArgumentException("Candidature non disponible.");
            }
            var candidates = new LinkedHashMap<>(old.candidates());
            candidates.put(actor, text);
            s.elections.put(election, electionCopy(old, candidates, old.voted(), old.totals(), false, false, null));
            return election;
        });
    }

    /**
     * Hashes the election's random salt followed by the player UUID's string form with SHA-256 and
     * returns 64 lowercase hex characters. The same player gets a different token in each
     * election. Every Java platform must provide SHA-256, so the checked exception is turned into
     * an AssertionError.
     */
    private static String voterToken(Domain.Election election, UUID actor) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest((election.salt() + actor).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** Indique si le jeton haché de ce joueur figure parmi les votants de l'élection. */
    public static boolean hasVoted(Domain.Election election, UUID actor) {
        return election.voted().contains(voterToken(election, actor));
    }

    public UUID vote(UUID actor, UUID op, UUID election, UUID candidate) {
        // Le votant n'est conservé que sous forme de hachage SHA-256 salé par élection.
        return mutate(actor, op, "election.vote", java.util.List.of(election), s -> {
            citizen(s, actor);
            var old = require(s.elections, election);
            String voter = voterToken(old, actor);
            // Voting runs from nominationsEnd inclusive to votingEnd exclusive, and only while the
            // election is not suspended.
            if (old.finished() || old.suspended() || clock.millis() < old.nominationsEnd() || clock.millis() >= old.votingEnd()) {
                throw new IllegalArgumentException("Scrutin fermé.");
            }
            // Eligibility is checked on the raw player id against the electorate, while a second
            // vote is detected only through the token.
            if (!old.electorate().contains(actor) || !old.candidates().containsKey(candidate) || old.voted().contains(voter)) {
                throw new IllegalArgumentException("Vote non admissible ou déjà enregistré.");
            }
            var voted = new java.util.HashSet<>(old.voted());
            voted.add(voter);
            var totals = new java.util.HashMap<>(old.totals());
            // Totals are counted per candidate, starting at 1 on the first vote, and addExact
            // throws rather than overflow.
            totals.merge(candidate, 1, Math::addExact);
            s.elections.put(election, electionCopy(old, old.candidates(), voted, totals, false, false, null));
            return election;
        });
    }

    /** Ferme automatiquement les élections dues ; égalité ou absence de voix ne procurent aucun mandat. */
    public synchronized void advanceElections() {
        // Due elections are collected into a list before any mutate runs, and each is finalized in
        // its own mutate under the all-zero actor id with a fresh operation id. A suspended
        // election past votingEnd is left open until it is resumed.
        state.elections.values().stream()
                .filter(v -> !v.finished() && !v.suspended() && clock.millis() >= v.votingEnd())
                .toList()
                .forEach(v -> mutate(new UUID(0, 0), UUID.randomUUID(), "election.finalize", java.util.List.of(v.id()), s -> {
                    var old = require(s.elections, v.id());
                    // best is the highest total, or 0 when nobody voted.
                    int best = old.totals().values().stream().mapToInt(Integer::intValue).max().orElse(0);
                    // Every candidate holding the best total is kept, but none when best is 0.
                    // With totals {A=3, B=3} the list has two entries, so no winner is chosen.
                    var winners = old.totals().entrySet().stream().filter(e -> e.getValue() == best && best > 0).map(Map.Entry::getKey).toList();
                    UUID winner = winners.size() == 1 ? winners.getFirst() : null;
                    // A sole leader still loses the mandate if they no longer hold an identity or
                    // are no longer a citizen when the election closes.
                    if (winner == null || !s.identities.containsKey(winner) || !s.identities.get(winner).citizen()) winner = null;
                    s.elections.put(old.id(), electionCopy(old, old.candidates(), old.voted(), old.totals(), false, true, winner));
                    // The new term is measured from votingEnd, not from when finalization runs,
                    // and the council is reset to empty. Without a winner the previous government
                    // stays in place.
                    if (winner != null) s.government = new Domain.Government(winner, Math.addExact(old.votingEnd(), old.termMillis()), Map.of());
                    return old.id();
                }));
    }

    /**
     * Roles are checked against the four accepted words before mutate runs; retirer removes the
     * member instead of assigning a role.
     */
    public UUID appoint(UUID actor, UUID op, UUID member, String role, String reason) {
        String cleanRole = text(role, 32), why = text(reason, 256);
        if (!java.util.Set.of("adjoint", "conseiller", "trésorier", "retirer").contains(cleanRole)) {
            throw new IllegalArgumentException("Rôle : adjoint, conseiller, trésorier ou retirer.");
        }
        return mutate(actor, op, "government.appoint", java.util.List.of(member, cleanRole, why), s -> {
            // Removal skips the citizenship check, so a member who lost citizenship can still be
            // removed.
            if (!cleanRole.equals("retirer")) citizen(s, member);
            if (s.government.mayor() == null || clock.millis() >= s.government.termEnd()) {
                throw new IllegalArgumentException("Mairie sans mandat actif.");
            }
            if (member.equals(s.government.mayor())) throw new IllegalArgumentException("Le maire est déjà membre du conseil.");
            var council = new java.util.HashMap<>(s.government.council());
            if (cleanRole.equals("retirer")) council.remove(member); else council.put(member, cleanRole);
            // The size is checked after the change, so changing the role of an existing member is
            // allowed at 16 members but adding a 17th is refused.
            if (council.size() > 16) throw new IllegalArgumentException("Conseil limité à 16 membres.");
            s.government = new Domain.Government(s.government.mayor(), s.government.termEnd(), council);
            return member;
        });
    }

    /**
     * Only the sitting mayor can propose.
     */
    public UUID proposeLaw(UUID actor, UUID op, String title, String text) {
        String header = text(title, 64), body = text(text, 256);
        return mutate(actor, op, "government.propose", java.util.List.of(header, body), s -> {
            mayor(s, actor);
            // The voters are fixed when the law is proposed: the current council plus the mayor.
            var eligible = new java.util.HashSet<>(s.government.council().keySet());
            eligible.add(actor);
            UUID id = UUID.randomUUID();
            s.laws.put(id, new Domain.Law(id, actor, header, body, eligible, Map.of(), "PROPOSED", clock.millis()));
            return id;
        });
    }

    /**
     * A vote needs a proposed law, an actor in its eligible set who has not yet voted, a term not
     * yet ended, and an actor who is still mayor or on the current council.
     */
    public UUID councilVote(UUID actor, UUID op, UUID lawId, boolean yes) {
        return mutate(actor, op, "government.vote", java.util.List.of(lawId, yes), s -> {
            var law = require(s.laws, lawId);
            citizen(s, actor);
            if (!law.status().equals("PROPOSED") || !law.eligible().contains(actor) || law.votes().containsKey(actor)
                    || clock.millis() >= s.government.termEnd()
                    || (!actor.equals(s.government.mayor()) && !s.government.council().containsKey(actor))) {
                throw new IllegalArgumentException("Vote du conseil indisponible.");
            }
            var votes = new java.util.HashMap<>(law.votes());
            votes.put(actor, yes);
            long approvals = votes.values().stream().filter(Boolean::booleanValue).count();
            long rejections = votes.size() - approvals;
            // A majority of yes votes out of the eligible count passes the law. The law is
            // rejected once no votes exceed half, or once everyone has voted without a yes
            // majority. With 4 eligible members voting 2 yes and 2 no, neither test reaches more
            // than 2, all have voted, so the result is REJECTED.
            String status = approvals > law.eligible().size() / 2 ? "PASSED"
                    : rejections <= law.eligible().size() / 2 && votes.size() != law.eligible().size() ? "PROPOSED" : "REJECTED";
            s.laws.put(lawId, new Domain.Law(lawId, law.proposer(), law.title(), law.text(), law.eligible(), votes, status, law.createdAt()));
            return lawId;
        });
    }

    /**
     * The cost goes through amount before mutate. Only the mayor can record a project, stored with
     * its cost and creation time.
     */
    public UUID project(UUID actor, UUID op, String title, String description, long cost) {
        String name = text(title, 64), text = text(description, 256);
        amount(cost);
        return mutate(actor, op, "government.project", java.util.List.of(name, text, cost), s -> {
            mayor(s, actor);
            UUID id = UUID.randomUUID();
            s.projects.put(id, new Domain.PublicProject(id, actor, name, text, cost, clock.millis()));
            return id;
        });
    }

    /**
     * Both parties must have registered identities, and a player cannot open a case against
     * themselves.
     */
    public UUID openCase(UUID actor, UUID op, UUID defendant, String title, String description) {
        String name = text(title, 64), text = text(description, 256);
        return mutate(actor, op, "justice.open", java.util.List.of(defendant, name, text), s -> {
            require(s.identities, actor); require(s.identities, defendant);
            if (actor.equals(defendant)) throw new IllegalArgumentException("Parties distinctes requises.");
            UUID id = UUID.randomUUID();
            // A new case has no judge, no evidence, status OPEN, an empty decision and no appeal.
            s.cases.put(id, new Domain.LegalCase(id, actor, defendant, null, name, text, java.util.List.of(), "OPEN", "", false, clock.millis()));
            return id;
        });
    }

    /**
     * Moves an OPEN or APPEALED case to HEARING with the given judge.
     */
    public UUID assignJudge(UUID actor, UUID op, UUID caseId, UUID judge, String reason) {
        String why = text(reason, 256);
        return mutate(actor, op, "justice.assign", java.util.List.of(caseId, judge, why), s -> {
            var c = require(s.cases, caseId);
            citizen(s, judge);
            // The judge must be neither party, and on appeal the judge from the first ruling
            // cannot be assigned again.
            if (judge.equals(c.plaintiff()) || judge.equals(c.defendant())
                    || (!c.status().equals("OPEN") && !c.status().equals("APPEALED"))
                    || (c.appealed() && judge.equals(c.judge()))) {
                throw new IllegalArgumentException("Juge impartial et dossier ouvert/en appel requis.");
            }
            s.cases.put(caseId, legalCopy(c, judge, c.evidence(), "HEARING", c.decision(), c.appealed()));
            return caseId;
        });
    }

    /**
     * Only a party or the assigned judge may add evidence, and only while the case is OPEN, in
     * HEARING or APPEALED, with at most 32 entries. Each entry is prefixed with the author's UUID.
     */
    public UUID evidence(UUID actor, UUID op, UUID caseId, String text) {
        String cleanEvidence = text(text, 256);
        return mutate(actor, op, "justice.evidence", java.util.List.of(caseId, cleanEvidence), s -> {
            var c = require(s.cases, caseId);
            if (!canRead(c, actor) || !java.util.Set.of("OPEN", "HEARING", "APPEALED").contains(c.status())
                    || c.evidence().size() >= 32) {
                throw new IllegalArgumentException("Ajout de preuve refusé.");
            }
            var evidence = new ArrayList<>(c.evidence());
            evidence.add(actor + " : " + cleanEvidence);
            s.cases.put(caseId, legalCopy(c, c.judge(), evidence, c.status(), c.decision(), c.appealed()));
            return caseId;
        });
    }

    /**
     * Only the assigned judge may rule, and only during a HEARING. The appealed flag is kept so a
     * ruling after appeal stays final.
     */
    public UUID decide(UUID actor, UUID op, UUID caseId, String decision) {
        String ruling = text(decision, 256);
        return mutate(actor, op, "justice.decide", java.util.List.of(caseId, ruling), s -> {
            var c = require(s.cases, caseId);
            if (!actor.equals(c.judge()) || !c.status().equals("HEARING")) throw new IllegalArgumentException("Juge assigné et audience requis.");
            s.cases.put(caseId, legalCopy(c, c.judge(), c.evidence(), "DECIDED", ruling, c.appealed()));
            return caseId;
        });
    }

    /**
     * Each case can be appealed once, by either party, after a decision or archiving. The reason
     * is also recorded as an evidence entry, and the earlier judge and decision stay on the
     * record.
     */
    public UUID appeal(UUID actor, UUID op, UUID caseId, String reason) {
        String why = text(reason, 256);
        return mutate(actor, op, "justice.appeal", java.util.List.of(caseId, why), s -> {
            var c = require(s.cases, caseId);
            if ((!actor.equals(c.plaintiff()) && !actor.equals(c.defendant())) || c.appealed()
                    || !java.util.Set.of("DECIDED", "ARCHIVED").contains(c.status())) {
                throw new IllegalArgumentException("Appel refusé.");
            }
            var evidence = new ArrayList<>(c.evidence());
            evidence.add("Appel : " + why);
            s.cases.put(caseId, legalCopy(c, c.judge(), evidence, "APPEALED", c.decision(), true));
            return caseId;
        });
    }

    /**
     * Archiving keeps the ruling and can still be followed by one appeal.
     */
    public UUID archiveCase(UUID actor, UUID op, UUID caseId) {
        return mutate(actor, op, "justice.archive", java.util.List.of(caseId), s -> {
            var c = require(s.cases, caseId);
            if (!actor.equals(c.judge()) || !c.status().equals("DECIDED")) throw new IllegalArgumentException("Décision et juge assigné requis.");
            s.cases.put(caseId, legalCopy(c, c.judge(), c.evidence(), "ARCHIVED", c.decision(), c.appealed()));
            return caseId;
        });
    }

    /**
     * Read access is limited to the two parties and the assigned judge; with no judge yet, only
     * the parties match.
     */
    public static boolean canRead(Domain.LegalCase legalCase, UUID actor) {
        return actor.equals(legalCase.plaintiff()) || actor.equals(legalCase.defendant()) || actor.equals(legalCase.judge());
    }

    /**
     * Keeps the id, reason, deadlines, term, electorate and salt unchanged, so tokens computed
     * earlier stay valid.
     */
    private static Domain.Election electionCopy(Domain.Election old, Map<UUID, String> candidates, java.util.Set<String> voted, Map<UUID, Integer> totals,
                                                boolean suspended, boolean finished, UUID winner) {
        return new Domain.Election(old.id(), old.reason(), old.nominationsEnd(), old.votingEnd(), old.termMillis(), old.electorate(),
                candidates, voted, totals, old.salt(), suspended, finished, winner);
    }

    /**
     * Keeps the id, parties, title, description and creation time; only the judge, evidence,
     * status, decision and appeal flag can change.
     */
    private static Domain.LegalCase legalCopy(Domain.LegalCase old, UUID judge, java.util.List<String> evidence, String status, String decision, boolean appealed) {
        return new Domain.LegalCase(old.id(), old.plaintiff(), old.defendant(), judge, old.title(), old.description(), evidence, status, decision, appealed, old.createdAt());
    }
}
