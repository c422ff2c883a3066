/*
 * Unit tests for CivicService, run without a server over a journal store in a temporary directory
 * and a clock the test moves by hand. Each mutating call takes the acting player and a fresh
 * operation id, and refusals come back as IllegalArgumentException with a French message. Results
 * are read from the snapshot state. The tests cover identity profiles, citizenship and the
 * electorate, an election from nominations to automatic close, the town hall's council, laws and
 * projects, and a court case through appeal; electMayor chains the election steps so later tests
 * can start with a mayor in office.
 */
package be.dalbevo.copainmods.government;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.companies.CompanyService;
import be.dalbevo.copainmods.persistence.JournalStore;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class CivicServiceTest {
    static final long HOUR = 3_600_000L, DAY = 86_400_000L;
    // ServerConfig.limits() / civicLimits() with the default config values.
    static final CompanyService.Limits LIMITS = new CompanyService.Limits(true, 5, 32, 1_000_000_000L, 10_000);
    /**
     * Two of these values are checked below: voting ends 48 hours after nominations, and a mayor's
     * term ends 30 days after voting.
     */
    static final CivicService.CivicLimits CIVIC = new CivicService.CivicLimits(24 * HOUR, 48 * HOUR, 30 * DAY, true);

    /**
     * A clock frozen at the value of now, which tests set directly to jump to phase boundaries;
     * millis and instant agree, and withZone ignores the zone and returns the same clock.
     */
    static final class MutableClock extends Clock {
        long now = 1_700_000_000_000L;
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return Instant.ofEpochMilli(now); }
        @Override public long millis() { return now; }
    }

    @TempDir Path dir;
    final MutableClock clock = new MutableClock();
    final UUID admin = UUID.randomUUID(), a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
    CivicService service;

    /**
     * Each test gets a fresh service and store, with an audit callback that ignores everything.
     */
    @BeforeEach void start() throws IOException {
        service = new CivicService(new JournalStore(dir.resolve("copainmods/state.cpmj")), null, null, clock,
                LIMITS, (actor, action) -> {}, CIVIC);
    }

    @AfterEach void stop() throws IOException { service.close(); }

    /**
     * Each operation id is single-use: reusing one for a different request is refused.
     */
    static UUID op() { return UUID.randomUUID(); }

    /**
     * Checks both the exception type and its exact message.
     */
    static void refused(String message, Executable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }

    void register(UUID... players) {
        // Gives each player a profile named after the first 8 characters of their UUID.
        for (UUID p : players) service.profile(p, op(), "Joueur " + p.toString().substring(0, 8));
    }

    Domain.State state() { return service.snapshot(); }

    /**
     * Runs a whole election with the mayor as the only candidate. The clock jumps to the end of
     * nominations so votes are accepted, then to the end of voting so advanceElections closes it.
     * The mayor and all voters must be registered citizens, and no other election may be open.
     */
    UUID electMayor(UUID mayor, UUID... voters) {
        UUID election = service.openElection(admin, op(), "Municipales");
        service.candidate(mayor, op(), election, "Programme");
        clock.now = state().elections.get(election).nominationsEnd();
        for (UUID v : voters) service.vote(v, op(), election, mayor);
        clock.now = state().elections.get(election).votingEnd();
        service.advanceElections();
        return election;
    }

    @Test void profileRegistersAndRenamesRpIdentity() {
        UUID op = op();
        long arrival = clock.now;
        // The name is trimmed, and a new profile records its arrival time with citizenship set to
        // true.
        assertEquals(a, service.profile(a, op, "  Jean Dupont "));
        assertEquals(new Domain.Identity(a, "Jean Dupont", arrival, true), state().identities.get(a));
        // Resending the same operation id with the same request returns the same result without a
        // second revision; the changed request below is refused.
        assertEquals(a, service.profile(a, op, "Jean Dupont"));
        assertEquals(1, state().revision);
        refused("Identifiant d'opération déjà utilisé.", () -> service.profile(a, op, "Autre nom"));

        clock.now += HOUR;
        // Renaming an hour later keeps the first arrival time.
        service.profile(a, op(), "Jean Martin");
        assertEquals(new Domain.Identity(a, "Jean Martin", arrival, true), state().identities.get(a));
        // § starts a Minecraft formatting code; the name is well under 48 characters, so the
        // formatting character causes the refusal, and no profile is created.
        refused("Texte invalide (1 à 48 caractères).", () -> service.profile(b, op(), "§cRouge"));
        assertFalse(state().identities.containsKey(b));
    }

    @Test void citizenshipDecidesTheElectorate() {
        // Citizenship can only be changed for a registered player.
        refused("Référence introuvable.", () -> service.citizenship(admin, op(), a, false, "Inconnu"));
        register(a, b);
        service.citizenship(admin, op(), a, false, "Fraude");
        service.citizenship(admin, op(), b, false, "Fraude");
        // Renaming does not restore citizenship, and b's arrival equals clock.now because the
        // clock has not moved since registration.
        service.profile(b, op(), "Nouveau nom");
        assertEquals(new Domain.Identity(b, "Nouveau nom", clock.now, false), state().identities.get(b));
        // An election needs at least one citizen.
        refused("Aucun citoyen inscrit.", () -> service.openElection(admin, op(), "Municipales"));

        service.citizenship(admin, op(), a, true, "Régularisé");
        UUID election = service.openElection(admin, op(), "Municipales");
        // The electorate is fixed from the citizens at opening, which here is only a.
        assertEquals(Set.of(a), state().elections.get(election).electorate());
        refused("Citoyenneté requise.", () -> service.candidate(b, op(), election, "Programme"));
    }

    @Test void electionRunsFromNominationsToAutomaticClose() {
        register(a, b, c);
        UUID election = service.openElection(admin, op(), "Municipales");
        // Only one election can be open at a time.
        refused("Une élection est déjà en cours.", () -> service.openElection(admin, op(), "Encore"));
        service.candidate(a, op(), election, "Plus de parcs");
        service.candidate(b, op(), election, "Moins d'impôts");
        // Voting stays closed until nominations end.
        refused("Scrutin fermé.", () -> service.vote(c, op(), election, a));
        UUID late = UUID.randomUUID();
        register(late);
        // late registered after the election opened, so he is outside the electorate and his
        // candidacy is refused even during nominations.
        refused("Candidature non disponible.", () -> service.candidate(late, op(), election, "Trop tard"));

        var opened = state().elections.get(election);
        assertEquals(opened.nominationsEnd() + 48 * HOUR, opened.votingEnd());
        clock.now = opened.nominationsEnd();
        // Nominations close at nominationsEnd itself, the same instant voting opens.
        refused("Candidature non disponible.", () -> service.candidate(c, op(), election, "Programme"));
        service.vote(a, op(), election, a);
        service.vote(b, op(), election, a);
        service.vote(c, op(), election, b);
        // Each elector votes once, and late, being outside the electorate, may not vote at all.
        refused("Vote non admissible ou déjà enregistré.", () -> service.vote(c, op(), election, a));
        refused("Vote non admissible ou déjà enregistré.", () -> service.vote(late, op(), election, a));

        var voting = state().elections.get(election);
        assertEquals(Map.of(a, 2, b, 1), voting.totals());
        // hasVoted sees c's vote while voted() does not hold c's UUID string, so voters are not
        // recorded in plain form.
        assertTrue(CivicService.hasVoted(voting, c));
        assertFalse(voting.voted().contains(c.toString()));

        // One millisecond before votingEnd the election stays open and there is no mayor.
        clock.now = voting.votingEnd() - 1;
        service.advanceElections();
        assertFalse(state().elections.get(election).finished());
        assertNull(state().government.mayor());

        clock.now = voting.votingEnd();
        service.advanceElections();
        var closed = state().elections.get(election);
        assertTrue(closed.finished());
        assertEquals(a, closed.winner());
        // The winner becomes mayor with a term ending 30 days after votingEnd and an empty
        // council.
        assertEquals(new Domain.Government(a, voting.votingEnd() + 30 * DAY, Map.of()), state().government);
        var last = state().audit.getLast();
        // Finalisation is recorded in the audit with the nil UUID as actor, not a player.
        assertEquals(List.of(new UUID(0, 0), "election.finalize", election), List.of(last.actor(), last.action(), last.target()));

        // A new election may open once the previous one has finished, with a in office.
        UUID tie = service.openElection(admin, op(), "Partielle");
        service.candidate(a, op(), tie, "Continuité");
        service.candidate(b, op(), tie, "Alternance");
        clock.now = state().elections.get(tie).nominationsEnd();
        service.vote(a, op(), tie, a);
        service.vote(b, op(), tie, b);
        clock.now = state().elections.get(tie).votingEnd();
        service.advanceElections();
        assertTrue(state().elections.get(tie).finished());
        // A 1 to 1 tie finishes with no winner and leaves the sitting mayor in office.
        assertNull(state().elections.get(tie).winner());
        assertEquals(a, state().government.mayor());
    }

    @Test void townHallAppointsVotesLawsAndProjects() {
        UUID outsider = UUID.randomUUID();
        register(a, b, c);
        // Appointments need a mayor whose term is running.
        refused("Mairie sans mandat actif.", () -> service.appoint(admin, op(), b, "conseiller", "Installation"));
        // a elects himself as the only voter.
        electMayor(a, a);
        service.appoint(admin, op(), b, "conseiller", "Installation");
        service.appoint(admin, op(), c, "adjoint", "Installation");
        refused("Le maire est déjà membre du conseil.", () -> service.appoint(admin, op(), a, "adjoint", "Erreur"));
        refused("Référence introuvable.", () -> service.appoint(admin, op(), outsider, "adjoint", "Erreur"));
        // retirer removes a member instead of appointing one.
        refused("Rôle : adjoint, conseiller, trésorier ou retirer.", () -> service.appoint(admin, op(), b, "roi", "Erreur"));
        assertEquals(Map.of(b, "conseiller", c, "adjoint"), state().government.council());

        refused("Mandat de maire actif requis.", () -> service.proposeLaw(b, op(), "Loi", "Texte"));
        UUID law = service.proposeLaw(a, op(), "Parcs", "Un parc par quartier");
        // The eligible council voters are the mayor plus every council member: here a, b and c.
        assertEquals(Set.of(a, b, c), state().laws.get(law).eligible());
        service.councilVote(a, op(), law, true);
        assertEquals("PROPOSED", state().laws.get(law).status());
        // Two yes votes out of three eligible pass the law; the first vote alone left it proposed.
        service.councilVote(b, op(), law, true);
        assertEquals("PASSED", state().laws.get(law).status());
        // Once the law is decided, further votes are refused.
        refused("Vote du conseil indisponible.", () -> service.councilVote(c, op(), law, true));

        UUID rejected = service.proposeLaw(a, op(), "Impôt", "Nouvelle taxe");
        service.councilVote(b, op(), rejected, false);
        service.councilVote(c, op(), rejected, false);
        // Two no votes out of three reject it the same way.
        assertEquals("REJECTED", state().laws.get(rejected).status());

        service.citizenship(admin, op(), c, false, "Fraude");
        service.appoint(admin, op(), c, "retirer", "Démission");             // a member who lost citizenship can still be removed
        service.citizenship(admin, op(), c, true, "Régularisé");
        assertEquals(Map.of(b, "conseiller"), state().government.council());

        // A project belongs to the mayor and is stamped with the current clock time.
        UUID project = service.project(a, op(), "Pont", "Pont sur la rivière", 50_000);
        assertEquals(new Domain.PublicProject(project, a, "Pont", "Pont sur la rivière", 50_000, clock.now), state().projects.get(project));
        // An amount of 0 is out of bounds.
        refused("Montant hors limites.", () -> service.project(a, op(), "Gratuit", "Rien", 0));
        refused("Mandat de maire actif requis.", () -> service.project(b, op(), "Pont", "Autre", 1));

        // At termEnd the mandate is over: the term end is exclusive for both projects and
        // appointments.
        clock.now = state().government.termEnd();
        refused("Mandat de maire actif requis.", () -> service.project(a, op(), "Tard", "Après mandat", 1));
        refused("Mairie sans mandat actif.", () -> service.appoint(admin, op(), c, "adjoint", "Tard"));
    }

    @Test void justiceCaseGoesThroughHearingDecisionArchiveAndAppeal() {
        UUID judge = UUID.randomUUID(), appealJudge = UUID.randomUUID(), stranger = UUID.randomUUID();
        register(a, b, judge, appealJudge);
        // Plaintiff and defendant must differ, and the plaintiff must be registered.
        refused("Parties distinctes requises.", () -> service.openCase(a, op(), a, "Vol", "Moi-même"));
        refused("Référence introuvable.", () -> service.openCase(stranger, op(), b, "Vol", "Inconnu"));
        UUID id = service.openCase(a, op(), b, "Vol", "Vol de diamants");
        assertEquals("OPEN", state().cases.get(id).status());

        // A party to the case cannot judge it.
        refused("Juge impartial et dossier ouvert/en appel requis.", () -> service.assignJudge(admin, op(), id, b, "Partial"));
        service.assignJudge(admin, op(), id, judge, "Tirage");
        // An outsider may not add evidence, while the plaintiff may.
        refused("Ajout de preuve refusé.", () -> service.evidence(stranger, op(), id, "Rumeur"));
        service.evidence(a, op(), id, "Capture d'écran");
        // Deciding needs the assigned judge and a hearing, so the plaintiff is refused.
        refused("Juge assigné et audience requis.", () -> service.decide(a, op(), id, "Coupable"));
        // Archiving comes only after a decision.
        refused("Décision et juge assigné requis.", () -> service.archiveCase(judge, op(), id));
        service.decide(judge, op(), id, "Coupable");
        service.archiveCase(judge, op(), id);
        var archived = state().cases.get(id);
        assertEquals(List.of("ARCHIVED", "Coupable", judge), List.of(archived.status(), archived.decision(), archived.judge()));
        // Evidence is stored as "<author uuid> : text".
        assertEquals(List.of(a + " : Capture d'écran"), archived.evidence());

        // The judge cannot appeal, but the defendant b can.
        refused("Appel refusé.", () -> service.appeal(judge, op(), id, "Je conteste"));
        service.appeal(b, op(), id, "Preuve falsifiée");
        var appealed = state().cases.get(id);
        assertTrue(appealed.appealed());
        assertEquals("APPEALED", appealed.status());
        // The appeal reason is appended to the evidence list with the prefix "Appel : ".
        assertEquals("Appel : Preuve falsifiée", appealed.evidence().getLast());
        // A case gets one appeal: a second one, even from the other party, is refused.
        refused("Appel refusé.", () -> service.appeal(a, op(), id, "Encore"));
        // The appeal needs a judge different from the first.
        refused("Juge impartial et dossier ouvert/en appel requis.", () -> service.assignJudge(admin, op(), id, judge, "Même juge"));

        service.assignJudge(admin, op(), id, appealJudge, "Cour d'appel");
        service.decide(appealJudge, op(), id, "Relaxe");
        var decided = state().cases.get(id);
        // The appeal decision returns the case to DECIDED with the new verdict.
        assertEquals(List.of("DECIDED", "Relaxe"), List.of(decided.status(), decided.decision()));
        // Reading rights follow the currently assigned judge, so the first judge loses access.
        assertTrue(CivicService.canRead(decided, appealJudge));
        assertFalse(CivicService.canRead(decided, judge));
    }
}
