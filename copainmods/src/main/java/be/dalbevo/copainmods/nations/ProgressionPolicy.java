/*
 * Decides whether a civilization can advance to the tier right after its current one by comparing
 * measured evidence against that tier's configured thresholds. Rules are validated when built, and
 * a policy must configure every tier of CivilizationTier. `next` collects a human-readable entry
 * for each unmet threshold, and the result is eligible only when that list is empty. `defaults`
 * provides the stock thresholds for every tier.
 */
package be.dalbevo.copainmods.nations;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class ProgressionPolicy {
	private final Map<CivilizationTier, Rule> rules;

	public record Rule(int population, int chunks, int plots, int residentialPlots, int infrastructures, int municipalities,
		long treasury, long fee, int claimLimit, boolean centre, boolean townHall, boolean government, boolean constitution) {
		public Rule {
			// Each tier needs at least one citizen, one chunk and one municipality. Residential
			// plots cannot exceed plots, and the claim limit must be at least the chunk
			// requirement.
			if (population < 1 || chunks < 1 || plots < 0 || residentialPlots < 0 || residentialPlots > plots
				|| infrastructures < 0 || municipalities < 1 || treasury < 0 || fee < 0 || claimLimit < chunks)
				throw new IllegalArgumentException("Seuils de progression invalides.");
		}
	}

	public record Evidence(Set<UUID> activeCitizens, int contiguousChunks, int totalChunks, int plots, int residentialPlots,
		int completedInfrastructures, int realMunicipalities, long treasury, boolean centre, boolean verifiedTownHall,
		boolean government, boolean approvedConstitution) {
		public Evidence {
			// Copying into a set counts each citizen once; `next` compares this set's size with
			// the population threshold.
			activeCitizens = Set.copyOf(activeCitizens);
			// Contiguous chunks are a subset of the total, so the total can never be smaller.
			if (contiguousChunks < 0 || totalChunks < contiguousChunks || plots < 0 || residentialPlots < 0 || residentialPlots > plots
				|| completedInfrastructures < 0 || realMunicipalities < 0 || treasury < 0)
				throw new IllegalArgumentException("Données de développement invalides.");
		}
	}

	public record Assessment(CivilizationTier target, List<String> missing, long fee) {
		public Assessment { missing = List.copyOf(missing); }
		public boolean eligible() { return missing.isEmpty(); }
	}

	public ProgressionPolicy(Map<CivilizationTier, Rule> rules) {
		this.rules = Map.copyOf(rules);
		// The key set must equal every constant of the enum, so a missing tier fails here rather
		// than returning null from `rule`.
		if (!this.rules.keySet().equals(EnumSet.allOf(CivilizationTier.class))) throw new IllegalArgumentException("Les sept niveaux doivent être configurés.");
	}

	public Rule rule(CivilizationTier tier) { return rules.get(Objects.requireNonNull(tier)); }

	public Assessment next(CivilizationTier current, Evidence e) {
		Objects.requireNonNull(e);
		if (current == CivilizationTier.GREAT_POWER) throw new IllegalArgumentException("Dernier niveau atteint.");
		// The target is always the next constant in declaration order, so tier order in the enum
		// defines the progression.
		CivilizationTier target = CivilizationTier.values()[Objects.requireNonNull(current).ordinal() + 1];
		Rule r = rule(target);
		ArrayList<String> missing = new ArrayList<>();
		if (e.activeCitizens().size() < r.population()) missing.add("Citoyens actifs distincts : " + r.population());
		// From NATION upward, chunks are counted in total; below it they must be contiguous.
		boolean national = target.ordinal() >= CivilizationTier.NATION.ordinal();
		if ((national ? e.totalChunks() : e.contiguousChunks()) < r.chunks()) missing.add((national ? "Chunks au total : " : "Chunks contigus : ") + r.chunks());
		if (e.plots() < r.plots()) missing.add("Parcelles : " + r.plots());
		if (e.residentialPlots() < r.residentialPlots()) missing.add("Parcelles résidentielles : " + r.residentialPlots());
		if (e.completedInfrastructures() < r.infrastructures()) missing.add("Infrastructures achevées : " + r.infrastructures());
		if (e.realMunicipalities() < r.municipalities()) missing.add("Municipalités développées : " + r.municipalities());
		// The treasury must cover the fee and still leave the tier's reserve. For a NATION target
		// (fee 150000, reserve 100000), a treasury of 240000 leaves 90000 and is listed as
		// missing; 250000 passes.
		if (e.treasury() < r.fee() || e.treasury() - r.fee() < r.treasury()) missing.add("Trésorerie après paiement : " + r.treasury() + " C$");
		if (r.centre() && !e.centre()) missing.add("Centre enregistré");
		if (r.townHall() && !e.verifiedTownHall()) missing.add("Mairie construite et vérifiée");
		if (r.government() && !e.government()) missing.add("Gouvernement constitué");
		if (r.constitution() && !e.approvedConstitution()) missing.add("Constitution approuvée");
		// The fee is returned even when requirements are missing; missing entries state the
		// required value, not the current one.
		return new Assessment(target, missing, r.fee());
	}

	public static ProgressionPolicy defaults() {
		EnumMap<CivilizationTier, Rule> rules = new EnumMap<>(CivilizationTier.class);
		rules.put(CivilizationTier.SETTLEMENT, new Rule(1, 1, 0, 0, 0, 1, 0, 5000, 4, false, false, false, false));
		rules.put(CivilizationTier.VILLAGE, new Rule(2, 4, 2, 2, 0, 1, 0, 10000, 12, true, false, false, false));
		rules.put(CivilizationTier.CITY, new Rule(3, 12, 3, 2, 1, 1, 1, 25000, 32, true, true, false, false));
		rules.put(CivilizationTier.CITY_STATE, new Rule(5, 32, 3, 2, 2, 1, 1, 60000, 64, true, true, false, false));
		rules.put(CivilizationTier.NATION, new Rule(8, 64, 3, 2, 2, 2, 100000, 150000, 128, true, true, true, false));
		rules.put(CivilizationTier.COUNTRY, new Rule(12, 128, 3, 2, 3, 3, 250000, 350000, 256, true, true, true, true));
		rules.put(CivilizationTier.GREAT_POWER, new Rule(20, 256, 3, 2, 5, 3, 250000, 0, 512, true, true, true, true));
		return new ProgressionPolicy(rules);
	}
}
