/*
 * Builds a multi-line French explanation of a device's supply state. Warnings for owner,
 * simulation, device, billing and missing lines are each added independently, so several can
 * appear together. Then comes one row per line id, and finally one row chosen by the device role.
 * The rows are joined with newlines.
 */
package be.dalbevo.copainmods.power;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Readable explanation of why an equipment is, or is not, supplied. */
public final class PowerConnectionStatus {
    public static String detail(ServerLevel level, PowerDevice d) {
        var lines = new ArrayList<String>();
        if (d.owner() == null) lines.add("Propriétaire inconnu : repose l’équipement pour l’attribuer.");
        if (!PowerConfig.ENABLED.get()) lines.add("Réseau CopainPower désactivé par l’administration.");
        if (!d.enabled()) lines.add("Équipement arrêté.");
        if (d.billingSuspended()) lines.add("Sortie suspendue : facture électrique impayée.");
        PowerLines data = PowerLines.get(level.getServer());
        // Smart meters get a hint to link to their terminal's line; other roles just report that
        // no line is connected.
        if (d.lines().isEmpty()) lines.add(d.kind.role == PowerKind.Role.SMART_METER
                ? "Aucune ligne choisie : lie ce compteur à la ligne de sa borne."
                : "Aucune ligne raccordée.");
        for (UUID id : d.lines()) {
            PowerLines.Line line = data.find(id);
            // The id refers to a line that is no longer in the registry.
            if (line == null) lines.add("Ligne supprimée : retire ce raccordement.");
            else lines.add("Ligne " + line.name() + " : " + PowerDistribution.status(level.getServer(), line)
                    + (d.kind.role == PowerKind.Role.METER ? d.deviceId().equals(line.meter())
                    ? " · contrôle collectif" : " · compteur non désigné pour le contrôle collectif" : ""));
        }
        // Computed once and used by the role switch below.
        boolean supplied = PowerGrid.supplied(level, d);
        // Roles without a case of their own fall to default and report only whether the circuit is
        // supplied.
        lines.add(switch (d.kind.role) {
            case INJECTION -> "Réserve : " + d.buffer.stored() + " / " + d.buffer.capacity() + " FE.";
            case METER -> "Transit uniquement : pas de sortie FE.";
            case SMART_METER -> supplied ? "Alimenté par une borne de distribution câblée."
                    : "Non alimenté : relie ce compteur par câble à une borne en distribution de la même ligne.";
            // Distribution terminals also report how many meters are linked locally;
            // direct-delivery terminals report only whether they are supplied.
            case TERMINAL -> d.distribution()
                    ? (supplied ? "Borne alimentée par la ligne · " + PowerGrid.localMeters(level, d).size() + " compteur(s) relié(s)."
                    : "Borne non alimentée : vérifie la ligne et ses injections.")
                    : (supplied ? "Livraison directe alimentée." : "Livraison directe non alimentée.");
            default -> supplied ? "Circuit alimenté." : "Circuit isolé.";
        });
        return String.join("\n", lines);
    }

    private PowerConnectionStatus() {}
}
