/*
 * Holds a fixed, ordered table of administrative actions, each with an id, a section heading, a
 * title, input field keys with matching labels, and a topLevel flag. The table is filled once in a
 * static initializer through add, which splits a flat key/label list into two parallel lists.
 * Callers then read it by id with get or as a whole with all. Insertion order is kept, so all
 * returns actions in the order declared, grouped by section as written, and entries cannot change
 * after class loading.
 */
package be.dalbevo.copainmods.administration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Catalogue des actions administratives et de leurs champs. */
public final class ActionCatalog {
    /**
     * keys and labels are parallel and equal in size: labels.get(i) is the text shown for
     * keys.get(i). topLevel is the boolean passed to add as top.
     */
    public record Action(String id, String section, String title, List<String> keys, List<String> labels, boolean topLevel) {}
    /**
     * A LinkedHashMap keeps declaration order; adding an id a second time would replace the
     * earlier action but keep its original position.
     */
    private static final Map<String, Action> ALL = new LinkedHashMap<>();
    static {
        // After the flag, arguments come in key/label pairs: here keys become [company, amount]
        // and labels the two texts that follow each key.
        add("company.deposit", "Banque", "Alimenter le compte professionnel", false, "company", "UUID soci\u00e9t\u00e9", "amount", "Montant C$");
        add("company.withdraw", "Banque", "Retirer de la tr\u00e9sorerie", false, "company", "UUID soci\u00e9t\u00e9", "amount", "Montant C$");
        add("company.pay", "Banque", "Payer un salari\u00e9", false, "company", "UUID soci\u00e9t\u00e9", "member", "UUID salari\u00e9", "amount", "Montant C$");
        add("company.craft", "Entreprises", "Autoriser la fabrication", false, "company", "UUID soci\u00e9t\u00e9", "member", "UUID membre", "enabled", "true ou false");
        add("company.create", "Entreprises", "Cr\u00e9er une entreprise", true, "name", "Nom", "description", "Description", "sector", "Secteur", "fee", "Immatriculation C$ confirm\u00e9e");
        // parent is listed for every kind, but its label asks for it only on subsidiaries and says
        // to leave it empty otherwise.
        add("company.brand", "Entreprises", "Configurer le profil", false, "company", "UUID entreprise", "kind", "SOLE_TRADER, PARTNERSHIP, HOLDING, SUBSIDIARY", "emblem", "GENERAL, BANK, INDUSTRY, ENERGY, RETAIL, LOGISTICS", "color", "Couleur #RRGGBB", "parent", "UUID holding (filiale uniquement, sinon vide)");
        add("company.update", "Entreprises", "Modifier la soci\u00e9t\u00e9", false, "company", "UUID entreprise", "name", "Nom", "description", "Description", "sector", "Secteur");
        add("company.role", "Entreprises", "Attribuer un r\u00f4le", false, "company", "UUID entreprise", "member", "UUID membre", "role", "R\u00f4le : ACCOUNTANT, EMPLOYEE, ASSOCIATE");
        add("company.dissolve", "Entreprises", "Dissoudre", false, "company", "UUID entreprise");
        // points are basis points as the label states: 100 is 1 %, so 2500 offers a quarter of the
        // company.
        add("shares.offer", "Associ\u00e9s", "Proposer une cession de parts", true, "company", "UUID entreprise", "buyer", "UUID b\u00e9n\u00e9ficiaire", "points", "Parts en points de base (100 = 1 %)");
        add("shares.accept", "Associ\u00e9s", "Accepter les parts", false, "offer", "UUID proposition");
        add("leadership.offer", "Associ\u00e9s", "Proposer un changement de direction", true, "company", "UUID entreprise", "successor", "UUID successeur d\u00e9j\u00e0 membre");
        add("leadership.approve", "Associ\u00e9s", "Approuver la direction", false, "offer", "UUID proposition");
        add("leadership.accept", "Associ\u00e9s", "Accepter la direction", false, "offer", "UUID proposition");
        add("leadership.cancel", "Associ\u00e9s", "Annuler la proposition de direction", false, "offer", "UUID proposition");
        add("employment.propose", "Emplois", "Proposer un emploi", true, "company", "UUID entreprise", "employee", "UUID salari\u00e9", "job", "Poste", "salary", "Salaire entier (versement indisponible)", "hours", "Fr\u00e9quence salariale en heures");
        add("employment.accept", "Emplois", "Accepter l'emploi", false, "offer", "UUID proposition");
        add("employment.end", "Emplois", "Terminer l'emploi", false, "employment", "UUID emploi");
        // deadline is entered as text; the label shows an ISO-8601 instant in UTC as the expected
        // format, and nothing in the catalog parses it.
        add("contract.create", "Contrats", "Cr\u00e9er un contrat", true, "supplier", "UUID entreprise prestataire", "customer", "UUID entreprise cliente", "description", "Prestation", "price", "Prix entier", "deadline", "\u00c9ch\u00e9ance UTC : 2026-12-01T18:00:00Z");
        // The allowed statuses appear only in the label text; the catalog does not check input
        // against them.
        add("contract.transition", "Contrats", "Changer l'\u00e9tat du contrat", false, "contract", "UUID contrat", "status", "PUBLISHED, ACCEPTED, DELIVERED, VALIDATED, DISPUTED, CANCELLED, ARCHIVED");
        add("invoice.issue", "Factures", "\u00c9mettre la facture", false, "contract", "UUID contrat valid\u00e9");
        add("invoice.pay", "Factures", "Demander un paiement", false, "invoice", "UUID facture");
        add("account.link", "Banque", "Associer mon compte existant", true, "company", "UUID entreprise");
        add("property.link", "Propri\u00e9t\u00e9s", "Lier un \u00e9tablissement", true, "company", "UUID entreprise", "property", "UUID bien EstateMod", "label", "Nom de l'\u00e9tablissement");
        add("property.unlink", "Propri\u00e9t\u00e9s", "Retirer la liaison", false, "link", "UUID liaison");
        add("business.create", "Commerces", "D\u00e9clarer un \u00e9tablissement", true, "company", "UUID entreprise", "link", "UUID liaison immobili\u00e8re", "name", "Nom", "type", "MAGASIN, USINE, ENTREPOT, BUREAU, FERME, LABORATOIRE, RESTAURANT, LOGISTIQUE", "manager", "UUID responsable membre");
        add("business.update", "Commerces", "Modifier l'\u00e9tablissement", false, "establishment", "UUID \u00e9tablissement", "name", "Nom", "type", "Type d'\u00e9tablissement", "manager", "UUID responsable membre");
        add("identity.register", "Profil", "Cr\u00e9er / modifier mon profil RP", true, "name", "Nom RP");
        add("identity.citizenship", "Citoyens", "Modifier une citoyennet\u00e9", true, "player", "UUID joueur", "citizen", "Citoyen : true / false", "reason", "Motif obligatoire");
        add("election.open", "\u00c9lections", "Ouvrir une \u00e9lection", true, "reason", "Motif obligatoire");
        add("election.suspend", "\u00c9lections", "Suspendre / reprendre", false, "election", "UUID \u00e9lection", "suspend", "Suspendre : true / false", "reason", "Motif obligatoire");
        add("election.candidate", "\u00c9lections", "D\u00e9poser ma candidature", false, "election", "UUID \u00e9lection", "manifesto", "Programme \u00e9lectoral");
        add("election.vote", "\u00c9lections", "Voter", false, "election", "UUID \u00e9lection", "candidate", "UUID candidat");
        add("government.appoint", "Mairie", "Nommer / retirer un conseiller", true, "player", "UUID citoyen", "role", "adjoint, conseiller, tr\u00e9sorier, retirer", "reason", "Motif obligatoire");
        add("government.propose", "Mairie", "Proposer un r\u00e8glement", true, "title", "Titre", "body", "Texte RP");
        add("government.vote", "Mairie", "Voter au conseil", false, "law", "UUID r\u00e8glement", "approve", "Approuver : true / false");
        add("government.project", "Mairie", "D\u00e9clarer un projet public", true, "title", "Titre", "description", "Description", "cost", "Co\u00fbt propos\u00e9 entier (pas une d\u00e9pense)");
        add("justice.open", "Justice", "D\u00e9poser une plainte RP", true, "defendant", "UUID partie adverse", "title", "Objet", "description", "Description");
        add("justice.assign", "Justice", "Assigner un juge impartial", true, "case", "UUID dossier", "judge", "UUID juge", "reason", "Motif obligatoire");
        add("justice.evidence", "Justice", "Ajouter une preuve", false, "case", "UUID dossier", "evidence", "Preuve ou r\u00e9f\u00e9rence RP");
        add("justice.decide", "Justice", "Rendre une d\u00e9cision RP", false, "case", "UUID dossier", "decision", "D\u00e9cision (sans sanction Minecraft)");
        add("justice.appeal", "Justice", "Faire appel", false, "case", "UUID dossier", "reason", "Motif d'appel");
        add("justice.archive", "Justice", "Archiver le dossier", false, "case", "UUID dossier");
    }
    // fields alterne clé et libellé : clé1, libellé1, clé2, libellé2...
    private static void add(String id, String section, String title, boolean top, String... fields) {
        // A field list of odd length makes fields[i+1] go past the end and throws during class
        // initialization, so every action would become unreachable; an empty list yields empty
        // keys and labels.
        ArrayList<String> keys = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
        for (int i=0;i<fields.length;i+=2){keys.add(fields[i]); labels.add(fields[i+1]);}
        // List.copyOf makes both lists unmodifiable, and it throws on any null key or label.
        ALL.put(id, new Action(id, section, title, List.copyOf(keys), List.copyOf(labels), top));
    }
    private ActionCatalog() {}
    /**
     * Returns a new unmodifiable list on each call, so callers cannot alter the table through it.
     */
    public static List<Action> all() { return List.copyOf(ALL.values()); }
    /**
     * Never returns null: an unknown id throws IllegalArgumentException with the id in the
     * message.
     */
    public static Action get(String id) { Action a = ALL.get(id); if (a == null) throw new IllegalArgumentException("Action inconnue : " + id); return a; }
}
