/*
 * Checks a civilization name and returns its display form. Then it derives an identity key from
 * that form by removing accents, lowercasing, turning œ and æ into oe and ae, and reducing
 * apostrophes, hyphens and spaces to single spaces. Names that differ only in those ways get the
 * same key, and a few reserved keys are refused.
 */
package be.dalbevo.copainmods.nations;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

/** Civilization display names and their stable, accent-insensitive identity key. */
public final class CivilizationNames {
    private static final Set<String> RESERVED = Set.of("admin", "administration", "spawn", "serveur", "les coupaings");

    private CivilizationNames() {}

    /**
     * Canonical presentation of a name; it can never contain control characters or more than 48 characters.
     */
    public static String display(String input) {
        if (input == null || input.length() > 128) {
            throw new IllegalArgumentException("Nom invalide.");
        }
        String name = Normalizer.normalize(input, Normalizer.Form.NFKC).strip().replaceAll(" +", " ");
        // Lengths are measured after NFKC and space collapsing. The second pattern requires at
        // least one Latin letter, so "123" is rejected even though its length is valid.
        if (name.length() < 3 || name.length() > 48 || !name.matches("[\\p{IsLatin}0-9 '’-]+") || !name.matches(".*\\p{IsLatin}.*")) {
            throw new IllegalArgumentException("Nom : 3 à 48 caractères latins, chiffres, espaces, apostrophes ou tirets.");
        }
        return name;
    }

    public static String key(String input) {
        // Example: "L’Île-Verte" becomes "l ile verte", the same key as "l'ile verte".
        String key = Normalizer.normalize(display(input), Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT).replace("œ", "oe").replace("æ", "ae").replaceAll("['’ -]+", " ").strip();
        if (RESERVED.contains(key)) {
            throw new IllegalArgumentException("Nom réservé au serveur.");
        }
        return key;
    }
}
