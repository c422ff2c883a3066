/*
 * Builds the read-only rows the civic screens show from the shared Domain.State, and decides which
 * top-level actions an actor is offered. rows switches on a section name and emits one or more
 * Messages.Row per record, where the last field lists action tokens. A token is attached only when
 * the actor's role, the record's status and the time now permit it. Both public methods only read
 * the state; the caller supplies now and an allowed predicate, so permission checks stay outside
 * this class.
 */
package be.dalbevo.copainmods.government;

import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.network.Messages;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class CivicViews {
    private CivicViews() {
    }

    /**
     * Formats a player for display: "aucun" for a null id, the bare UUID when no identity is
     * registered, otherwise the RP name followed by the UUID in parentheses.
     */
    private static String name(Domain.State s, UUID id) {
        if (id == null) return "aucun";
        Domain.Identity i = s.identities.get(id);
        return i == null ? id.toString() : i.rpName() + " (" + id + ")";
    }

    /**
     * Answers whether action should be offered at the top level to actor, and any action not
     * listed is allowed. Company actions need the actor to be director of at least one active
     * company. Share offers need a positive share count in some active company.
     */
    public static boolean topLevel(Domain.State s, UUID actor, String action, long now) {
        // Computed once up front, even for actions that never use it.
        boolean director = s.companies.values().stream().anyMatch(c -> c.active() && c.members().get(actor) == Domain.Role.DIRECTOR);
        return switch (action) {
            case "employment.propose", "contract.create", "property.link", "leadership.offer", "account.link",
                    "business.create" -> director;
            case "shares.offer" ->
                    s.companies.values().stream().anyMatch(c -> c.active() && s.shares.get(c.id()).getOrDefault(actor, 0) > 0);
            // Mayor actions need the actor to be the current mayor with now strictly before
            // termEnd, so at now == termEnd the term already counts as over.
            case "government.propose", "government.project" ->
                    actor.equals(s.government.mayor()) && now < s.government.termEnd();
            // Appointments only need some mayor in office with a running term, whoever the actor
            // is.
            case "government.appoint" -> s.government.mayor() != null && now < s.government.termEnd();
            // Opening is refused while any election is unfinished; when no elections exist at all
            // it is allowed.
            case "election.open" -> s.elections.values().stream().noneMatch(e -> !e.finished());
            // Only players with a registered identity may open a case.
            case "justice.open" -> s.identities.containsKey(actor);
            default -> true;
        };
    }

    /**
     * Returns the rows for one section and throws on an unknown section name. allowed is tested
     * with bare permission names such as election.suspend to grant extra actions.
     */
    public static List<Messages.Row> rows(
            Domain.State s, UUID actor, String section, long now, Predicate<String> allowed) {
        ArrayList<Messages.Row> r = new ArrayList<>();
        // False for actors without an identity; this gates candidacy, voting and law votes below.
        boolean citizen = s.identities.containsKey(actor) && s.identities.get(actor).citizen();
        switch (section) {
            case "Profil" -> {
                // An actor without an identity still gets one row that prompts profile creation,
                // with no registration date.
                Domain.Identity i = s.identities.get(actor);
                r.add(new Messages.Row(
                        actor.toString(),
                        i == null ? "Profil RP à créer" : i.rpName(),
                        "UUID : " + actor + "\nCitoyen : " + (i != null && i.citizen())
                                + (i == null ? "" : "\nInscrit depuis : "
                                + Instant.ofEpochMilli(i.arrivedAt())),
                        List.of()));
            }
            case "Citoyens" -> s.identities.values().forEach(
                    i -> r.add(new Messages.Row(i.player().toString(), i.rpName(),
                            "UUID : " + i.player() + "\nCitoyenneté : " + i.citizen(), List.of())));
            // Lists the actor's companies with their share table, then the share and leadership
            // offers where the actor is a party.
            case "Associés" -> {
                s.companies.values().stream()
                        .filter(c -> c.members().containsKey(actor))
                        .forEach(c -> r.add(new Messages.Row(
                                c.id().toString(),
                                c.name(),
                                "Parts RP déclarées, total 10000 points = 100 %.\n"
                                        + s.shares.get(c.id()) + "\n"
                                        + "Une cession nécessite l'acceptation du bénéficiaire et ne déplace aucun argent.",
                                List.of("@shares.offer"))));
                // Only the buyer of a pending, unexpired offer can accept it; an offer whose
                // expiresAt equals now is already too late because the check is strict.
                s.shareOffers.values().stream()
                        .filter(o -> o.seller().equals(actor) || o.buyer().equals(actor))
                        .forEach(o -> r.add(new Messages.Row(
                                o.id().toString(),
                                "Cession : " + o.basisPoints() + " points",
                                s.companies.get(o.company()).name()
                                        + "\nCédant : " + o.seller()
                                        + "\nBénéficiaire : " + o.buyer()
                                        + "\nAcceptée : " + o.accepted()
                                        + "\nExpire : " + Instant.ofEpochMilli(o.expiresAt()),
                                !o.accepted() && o.expiresAt() > now && o.buyer().equals(actor)
                                        ? List.of("@shares.accept") : List.of())));
                s.leadershipOffers.values().stream()
                        .filter(o -> o.director().equals(actor) || o.successor().equals(actor)
                                || o.eligible().contains(actor))
                        .forEach(o -> {
                            List<String> actions = new ArrayList<>();
                            // Actions exist only while the offer is pending and unexpired, and one
                            // actor may get several; for example, a director who is also eligible
                            // gets both approve and cancel.
                            if (!o.accepted() && o.expiresAt() > now) {
                                if (o.eligible().contains(actor) && !o.approved().contains(actor))
                                    actions.add("@leadership.approve");
                                // The successor can accept only once every eligible member has
                                // approved; with an empty eligible set containsAll is immediately
                                // true.
                                if (o.successor().equals(actor) && o.approved().containsAll(o.eligible()))
                                    actions.add("@leadership.accept");
                                if (o.director().equals(actor)) actions.add("@leadership.cancel");
                            }
                            r.add(new Messages.Row(
                                    o.id().toString(),
                                    "Direction : " + s.companies.get(o.company()).name(),
                                    "Direction sortante : " + o.director()
                                            + "\nSuccesseur : " + o.successor()
                                            + "\nApprobations : " + o.approved().size()
                                            + " / " + o.eligible().size()
                                            + "\nAcceptée : " + o.accepted()
                                            + "\nLa liaison au compte personnel sortant "
                                            + "sera retirée. Les parts restent inchangées.",
                                    actions));
                        });
            }
            case "Élections" -> s.elections.values().forEach(e -> {
                List<String> actions = new ArrayList<>();
                // The phase is chosen in priority order: finished, then suspended, then by time.
                // Example: with nominationsEnd 100 and votingEnd 200, now 150 gives vote ouvert,
                // and now 200 gives décompte en attente until the election is marked finished.
                String phase = e.finished() ? "terminée" : e.suspended() ? "suspendue"
                        : now < e.nominationsEnd() ? "candidatures"
                        : now < e.votingEnd() ? "vote ouvert" : "décompte en attente";
                StringBuilder details = new StringBuilder("Motif : " + e.reason()
                        + "\nÉlecteurs inscrits : " + e.electorate().size()
                        + "\nFin des candidatures : " + Instant.ofEpochMilli(e.nominationsEnd())
                        + "\nFin du vote : " + Instant.ofEpochMilli(e.votingEnd()));
                // Candidacy needs a live election, a citizen on its electorate, a time before
                // nominationsEnd and no existing candidacy.
                if (citizen && !e.finished() && !e.suspended() && now < e.nominationsEnd()
                        && e.electorate().contains(actor) && !e.candidates().containsKey(actor)) {
                    actions.add("@election.candidate");
                }
                if (allowed.test("election.suspend") && !e.finished()) {
                    actions.add("@election.suspend");
                }
                details.append("\nVotre vote enregistré : ").append(CivicService.hasVoted(e, actor));
                if (e.finished()) {
                    // A finished election with a null winner had no single winner, and the row
                    // says a new vote is needed.
                    details.append("\n\nÉlu : ").append(name(s, e.winner()))
                            .append(e.winner() == null
                                    ? "\nAucun vainqueur unique : nouveau scrutin nécessaire."
                                    : "");
                }
                r.add(new Messages.Row(e.id().toString(), "Élection — " + phase,
                        details.toString(), actions));
                // The voting window runs from nominationsEnd inclusive to votingEnd exclusive, and
                // this one flag applies to every candidate row of the election.
                boolean mayVote = citizen && !e.finished() && !e.suspended()
                        && now >= e.nominationsEnd() && now < e.votingEnd()
                        && e.electorate().contains(actor)
                        && !CivicService.hasVoted(e, actor);
                // Each candidate gets its own row after the election row, and its vote token joins
                // the election id and candidate id with "|". Vote counts appear only once the
                // election is finished, with 0 shown for candidates missing from totals.
                for (Map.Entry<UUID, String> candidate : e.candidates().entrySet()) {
                    r.add(new Messages.Row(
                            candidate.getKey().toString(), "Candidat : " + name(s, candidate.getKey()),
                            candidate.getValue()
                                    + "\nÉlection : " + e.id()
                                    + (e.finished() ? "\nVoix : "
                                    + e.totals().getOrDefault(candidate.getKey(), 0) : ""),
                            mayVote ? List.of("@election.vote|" + e.id() + "|" + candidate.getKey())
                                    : List.of()));
                }
            });
            case "Mairie" -> {
                Domain.Government g = s.government;
                // A term is active only with a mayor and now strictly before termEnd.
                boolean active = g.mayor() != null && now < g.termEnd();
                r.add(new Messages.Row("", "Hôtel de ville", "Maire : " + name(s, g.mayor())
                        + "\nMandat actif : " + active
                        + (g.mayor() == null ? "" : "\nFin : " + Instant.ofEpochMilli(g.termEnd()))
                        + "\nConseil : " + g.council()
                        + "\nTrésorerie non associée ; aucun solde ou encaissement simulé.", List.of()));
                s.laws.values().forEach(l -> {
                    // Yes and no tokens appear only on a PROPOSED law, during an active term, for
                    // a citizen who is mayor or on the council, is on the law's eligible list and
                    // has not voted yet.
                    List<String> actions = l.status().equals("PROPOSED") && active && citizen
                            && (actor.equals(g.mayor()) || g.council().containsKey(actor))
                            && l.eligible().contains(actor) && !l.votes().containsKey(actor)
                            ? List.of("@government.vote|" + l.id() + "|true",
                            "@government.vote|" + l.id() + "|false") : List.of();
                    // Any status other than PASSED or REJECTED is shown as proposed.
                    r.add(new Messages.Row(l.id().toString(), l.title() + " — " + switch (l.status()) {
                        case "PASSED" -> "adopté";
                        case "REJECTED" -> "rejeté";
                        default -> "proposé";
                    }, l.text() + "\nProposé par : " + name(s, l.proposer())
                            + "\nVotes publics du conseil : " + l.votes()
                            + "\nMajorité absolue du conseil requis ; règlement purement RP.", actions));
                });
                s.projects.values().forEach(p -> r.add(new Messages.Row(p.id().toString(), "Projet : " + p.title(), p.description() + "\nCoût proposé : "
                        + p.proposedCost() + " unités\nFinancement non confirmé. Aucune dépense effectuée.", List.of())));
            }
            case "Justice" -> s.cases.values().forEach(c -> {
                // Cases the actor cannot read are hidden. An actor allowed justice.assign still
                // sees a placeholder without content for OPEN or APPEALED cases.
                if (!CivicService.canRead(c, actor)) {
                    if (allowed.test("justice.assign") && Set.of("OPEN", "APPEALED").contains(c.status())) {
                        r.add(new Messages.Row(
                                c.id().toString(),
                                "Dossier à assigner",
                                "Identifiant : " + c.id() + "\nContenu réservé aux parties et au juge assigné.",
                                List.of("@justice.assign")));
                    }
                    return;
                }
                List<String> actions = new ArrayList<>();
                // Evidence may be added while the case is OPEN, HEARING or APPEALED.
                if (Set.of("OPEN", "HEARING", "APPEALED").contains(c.status())) {
                    actions.add("@justice.evidence");
                }
                if (actor.equals(c.judge()) && c.status().equals("HEARING")) {
                    actions.add("@justice.decide");
                }
                if (actor.equals(c.judge()) && c.status().equals("DECIDED")) {
                    actions.add("@justice.archive");
                }
                // An appeal is offered once per case, after a decision or archiving, to any reader
                // except the judge.
                if (!c.appealed() && !actor.equals(c.judge())
                        && Set.of("DECIDED", "ARCHIVED").contains(c.status())) {
                    actions.add("@justice.appeal");
                }
                r.add(new Messages.Row(c.id().toString(), c.title() + " [" + switch (c.status()) {
                    case "OPEN" -> "ouvert";
                    case "HEARING" -> "audience";
                    case "DECIDED" -> "jugé";
                    case "APPEALED" -> "en appel";
                    // Any other status, ARCHIVED included, is shown as archivé.
                    default -> "archivé";
                } + "]", c.description() + "\nDemandeur : " + name(s, c.plaintiff()) + "\nDéfendeur : "
                        + name(s, c.defendant()) + "\nJuge : " + name(s, c.judge())
                        + "\nPreuves :\n" + String.join("\n", c.evidence())
                        + "\nDécision RP : " + c.decision()
                        + "\nAucun débit forcé ni sanction Minecraft.", actions));
            });
            default -> throw new IllegalArgumentException("Section civique inconnue");
        }
        // Returns an unmodifiable copy, so callers cannot add rows.
        return List.copyOf(r);
    }
}
