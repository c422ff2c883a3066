package be.dalbevo.copainmods.administration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Catalogue fini des actions administrables ; le serveur accepte/n'exécute que ces clés. */
public final class ActionCatalog {
    public record Action(String id, String section, String title, List<String> keys, List<String> labels, boolean topLevel) {}
    private static final Map<String, Action> ALL = new LinkedHashMap<>();
    static { add("company.create","Entreprises","Créer une entreprise",true,"name","Nom","description","Description","sector","Secteur");
    add("company.update","Entreprises","Modifier la société",false,"company","UUID entreprise","name","Nom","description","Description","sector","Secteur");
    add("company.role","Entreprises","Attribuer un rôle",false,"company","UUID entreprise","member","UUID membre","role","Rôle : ACCOUNTANT, EMPLOYEE, ASSOCIATE");
    add("company.dissolve","Entreprises","Dissoudre",false,"company","UUID entreprise");
    add("shares.offer","Associés","Proposer une cession de parts",true,"company","UUID entreprise","buyer","UUID bénéficiaire","points","Parts en points de base (100 = 1 %)");
    add("shares.accept","Associés","Accepter les parts",false,"offer","UUID proposition");
    add("leadership.offer","Associés","Proposer un changement de direction",true,"company","UUID entreprise","successor","UUID successeur déjà membre");
    add("leadership.approve","Associés","Approuver la direction",false,"offer","UUID proposition");
    add("leadership.accept","Associés","Accepter la direction",false,"offer","UUID proposition");
    add("leadership.cancel","Associés","Annuler la proposition de direction",false,"offer","UUID proposition");
    add("employment.propose","Emplois","Proposer un emploi",true,"company","UUID entreprise","employee","UUID salarié","job","Poste","salary","Salaire entier (versement indisponible)","hours","Fréquence salariale en heures");
    add("employment.accept","Emplois","Accepter l'emploi",false,"offer","UUID proposition");
    add("employment.end","Emplois","Terminer l'emploi",false,"employment","UUID emploi");
    add("contract.create","Contrats","Créer un contrat",true,"supplier","UUID entreprise prestataire","customer","UUID entreprise cliente","description","Prestation","price","Prix entier","deadline","Échéance UTC : 2026-12-01T18:00:00Z");
    add("contract.transition","Contrats","Changer l'état du contrat",false,"contract","UUID contrat","status","PUBLISHED, ACCEPTED, DELIVERED, VALIDATED, DISPUTED, CANCELLED, ARCHIVED");
    add("invoice.issue","Factures","Émettre la facture",false,"contract","UUID contrat validé");
    add("invoice.pay","Factures","Demander un paiement",false,"invoice","UUID facture");
    add("account.link","Banque","Associer mon compte existant",true,"company","UUID entreprise");
    add("property.link","Propriétés","Lier un établissement",true,"company","UUID entreprise","property","UUID bien EstateMod","label","Nom de l'établissement");
    add("property.unlink","Propriétés","Retirer la liaison",false,"link","UUID liaison");
    add("business.create","Commerces","Déclarer un établissement",true,"company","UUID entreprise","link","UUID liaison immobilière","name","Nom","type","MAGASIN, USINE, ENTREPOT, BUREAU, FERME, LABORATOIRE, RESTAURANT, LOGISTIQUE","manager","UUID responsable membre");
    add("business.update","Commerces","Modifier l'établissement",false,"establishment","UUID établissement","name","Nom","type","Type d'établissement","manager","UUID responsable membre");
    add("identity.register","Profil","Créer / modifier mon profil RP",true,"name","Nom RP");
    add("identity.citizenship","Citoyens","Modifier une citoyenneté",true,"player","UUID joueur","citizen","Citoyen : true / false","reason","Motif obligatoire");
    add("election.open","Élections","Ouvrir une élection",true,"reason","Motif obligatoire");
    add("election.suspend","Élections","Suspendre / reprendre",false,"election","UUID élection","suspend","Suspendre : true / false","reason","Motif obligatoire");
    add("election.candidate","Élections","Déposer ma candidature",false,"election","UUID élection","manifesto","Programme électoral");
    add("election.vote","Élections","Voter",false,"election","UUID élection","candidate","UUID candidat");
    add("government.appoint","Mairie","Nommer / retirer un conseiller",true,"player","UUID citoyen","role","adjoint, conseiller, trésorier, retirer","reason","Motif obligatoire");
    add("government.propose","Mairie","Proposer un règlement",true,"title","Titre","body","Texte RP");
    add("government.vote","Mairie","Voter au conseil",false,"law","UUID règlement","approve","Approuver : true / false");
    add("government.project","Mairie","Déclarer un projet public",true,"title","Titre","description","Description","cost","Coût proposé entier (pas une dépense)");
    add("justice.open","Justice","Déposer une plainte RP",true,"defendant","UUID partie adverse","title","Objet","description","Description");
    add("justice.assign","Justice","Assigner un juge impartial",true,"case","UUID dossier","judge","UUID juge","reason","Motif obligatoire");
    add("justice.evidence","Justice","Ajouter une preuve",false,"case","UUID dossier","evidence","Preuve ou référence RP");
    add("justice.decide","Justice","Rendre une décision RP",false,"case","UUID dossier","decision","Décision (sans sanction Minecraft)");
    add("justice.appeal","Justice","Faire appel",false,"case","UUID dossier","reason","Motif d'appel");
    add("justice.archive","Justice","Archiver le dossier",false,"case","UUID dossier");
    }
    private static void add(String id,String section,String title,boolean top,String... fields) { var keys=new ArrayList<String>(); var labels=new ArrayList<String>(); for (int i=0;i<fields.length;i+=2) { keys.add(fields[i]); labels.add(fields[i+1]); } ALL.put(id,new Action(id,section,title,List.copyOf(keys),List.copyOf(labels),top)); }
    private ActionCatalog() {}
    public static List<Action> all() { return List.copyOf(ALL.values()); }
    public static Action get(String id) { var a=ALL.get(id); if (a==null) throw new IllegalArgumentException("Action inconnue : "+id); return a; }
}
