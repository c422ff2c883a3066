/*
 * Stores the claim phase of each foundation operation as a small JSON file named by the operation
 * id. Every read checks the file against the request fingerprint. Reads give NONE and 0 when no
 * file exists. mark checks the new phase and claim generation against the stored entry, writes
 * through AtomicBundle, then forces each directory from the claims folder up to the world root.
 * Phases only move forward: NONE to INTENT, INTENT to CONFIRMED or RELEASED, CONFIRMED to
 * RELEASED, or the same phase again.
 */
package be.dalbevo.copainmods.nations;

import be.dalbevo.copainmods.commerce.AtomicBundle;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Durable per-operation record of the claim lifecycle, stored as JSON under the world directory and bound to the request fingerprint.
 */
public final class FoundationClaimJournal {
    public enum Phase {
        NONE,
        INTENT,
        CONFIRMED,
        RELEASED
    }

    /**
     * claimedAt is the claim generation. It stays 0 for INTENT and must be positive once
     * CONFIRMED.
     */
    private record Entry(String fingerprint, Phase phase, long claimedAt) {}

    private static final Gson JSON = new Gson();
    private final Path directory;
    private final Path root;

    public FoundationClaimJournal(Path world) {
        this.root = world.toAbsolutePath().normalize();
        this.directory = this.root.resolve("copainmods/nations/claims");
    }

    private Path path(FoundationRequest request) throws IOException {
        // Rejects a symbolic link at any level from the claims directory up to the filesystem
        // root, including directories above the world folder.
        for (Path ancestor = directory; ancestor != null; ancestor = ancestor.getParent()) {
            if (Files.isSymbolicLink(ancestor)) throw new IOException("Journal Nations : lien symbolique interdit.");
        }
        Path file = directory.resolve(request.operation() + ".json");
        if (Files.isSymbolicLink(file)) throw new IOException("Journal Nations invalide.");
        return file;
    }

    public Phase phase(FoundationRequest request) throws IOException {
        Entry entry = read(request);
        return entry == null ? Phase.NONE : entry.phase();
    }

    public long claimedAt(FoundationRequest request) throws IOException {
        Entry entry = read(request);
        return entry == null ? 0L : entry.claimedAt();
    }

    private Entry read(FoundationRequest request) throws IOException {
        Path file = path(request);
        if (!Files.exists(file)) return null;
        try {
            // Sizes over 4096 bytes are refused before parsing.
            if (Files.size(file) > 4_096) throw new IOException("Journal Nations trop volumineux.");
            Entry entry = JSON.fromJson(Files.readString(file), Entry.class);
            // A parse that yields null, a file written for a different fingerprint, or a stored
            // NONE phase all count as corruption.
            if (entry == null || !request.fingerprint().equals(entry.fingerprint()) || entry.phase() == null
                || entry.phase() == Phase.NONE) {
                throw new IOException("Journal Nations contradictoire.");
            }
            if (entry.claimedAt() < 0L || entry.phase() == Phase.CONFIRMED && entry.claimedAt() == 0L) {
                throw new IOException("Génération de claim invalide.");
            }
            return entry;
        } catch (RuntimeException ex) {
            throw new IOException("Journal Nations illisible.", ex);
        }
    }

    /**
     * Reuses the stored generation, which is 0 when there is no file. This suits INTENT and
     * RELEASED, but CONFIRMED from INTENT needs the three-argument form, because INTENT stores 0
     * and CONFIRMED refuses 0.
     */
    public void mark(FoundationRequest request, Phase phase) throws IOException {
        mark(request, phase, claimedAt(request));
    }

    /** Persists a monotonic phase transition together with its claim generation. */
    public void mark(FoundationRequest request, Phase phase, long claimedAt) throws IOException {
        Phase current = phase(request);
        // INTENT must carry generation 0. Once a positive generation is stored, every later mark
        // must repeat it exactly.
        if (phase == Phase.NONE || phase == Phase.INTENT && claimedAt != 0L
            || claimedAt(request) > 0L && claimedAt(request) != claimedAt) {
            throw new IOException("Génération de claim contradictoire.");
        }
        if (!(current == Phase.NONE && phase == Phase.INTENT) && phase != current
            && !(current == Phase.INTENT && (phase == Phase.CONFIRMED || phase == Phase.RELEASED))
            && !(current == Phase.CONFIRMED && phase == Phase.RELEASED)) throw new IOException("Transition de claim Nations invalide.");
        if (claimedAt < 0L || phase == Phase.CONFIRMED && claimedAt == 0L) throw new IOException("Génération de claim absente.");
        AtomicBundle.write(path(request), JSON.toJson(new Entry(request.fingerprint(), phase, claimedAt)).getBytes(StandardCharsets.UTF_8));
        // Forces each directory entry so that the new file survives a crash, stopping at the world
        // root. Directories the platform refuses to open or force are skipped.
        for (Path sync = directory; sync != null && sync.startsWith(root); sync = sync.getParent()) {
            try (FileChannel channel = FileChannel.open(sync, StandardOpenOption.READ)) {
                channel.force(true);
            } catch (AccessDeniedException | UnsupportedOperationException ignored) {}
        }
    }
}
