/*
 * Writes a small set of files as one crash-recoverable transaction: commit checks each target,
 * stores every image base64-encoded with its SHA-256 in a durably written JSON journal, then calls
 * recover to replay it. recover can also run alone to finish a journal left by a crash. It
 * validates every entry before touching any file, writes full images through a temp file and
 * atomic move, and writes the state.cpmj append at its offset. Only then does it delete the
 * journal. Targets are limited to three path patterns under root, with at most three entries per
 * journal.
 */
package be.dalbevo.copainmods.commerce;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AtomicBundle {
    private static final Gson JSON = new Gson();

    /** Complete replacement image or a verified ledger append beginning at offset. */
    public record Image(String path, String bytes, String sha256, Long offset) {
        /**
         * A null offset marks the image as a full-file replacement rather than an append.
         */
        public Image(String path, String bytes, String sha256) {
            this(path, bytes, sha256, null);
        }
    }

    public record Commit(int schema, List<Image> images) {
    }

    private AtomicBundle() {
    }

    public static String hash(byte[] bytes) {
        try {
            // SHA-256 must be present on every Java platform, so this branch is not expected to
            // run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** Durably writes one replacement file. */
    public static void write(Path target, byte[] bytes) throws IOException {
        Files.createDirectories(target.toAbsolutePath().getParent());
        // The temp file sits beside the target so the move stays within one directory and
        // filesystem, which ATOMIC_MOVE relies on.
        Path tmp = target.resolveSibling(target.getFileName() + ".copain-tmp");
        try (FileChannel c = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer b = ByteBuffer.wrap(bytes);
            while (b.hasRemaining()) {
                c.write(b);
            }
            c.force(true); // metadata too: atomic move must not expose a shorter state file
        }
        Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // Syncs the directory so the rename itself survives a crash.
        forceDirectory(target.getParent());
    }

    private static void forceDirectory(Path p) throws IOException {
        try (FileChannel c = FileChannel.open(p, StandardOpenOption.READ)) {
            c.force(true);
        } catch (AccessDeniedException | UnsupportedOperationException ignored) {
            // Some platforms cannot fsync a directory handle.
        }
    }

    /**
     * The journal's existence is what marks a transaction as pending.
     */
    public static Path journal(Path root) {
        return root.resolve("copainmods/commerce-commit.json");
    }

    private static Path target(Path root, String relative) throws IOException {
        // Only the state file, the economy file, or a playerdata file named by 36 lowercase hex
        // digits and dashes may be targeted.
        if (!relative.equals("copainmods/state.cpmj") && !relative.equals("evoeconomy/economy.json") && !relative.matches("playerdata/[0-9a-f-]{36}\\.dat")) {
            throw new IOException("Cible de transaction interdite");
        }
        Path p = root.toAbsolutePath().normalize().resolve(relative).normalize();
        // After normalizing, the path must stay under root, and neither the file nor its parent
        // may be a symbolic link.
        if (!p.startsWith(root.toAbsolutePath().normalize()) || Files.isSymbolicLink(p) || Files.isSymbolicLink(p.getParent())) {
            throw new IOException("Cible de transaction invalide");
        }
        return p;
    }

    public static void commit(Path root, Map<String, byte[]> images) throws IOException {
        commit(root, images, null);
    }

    /** Journals all complete files and, optionally, one verified ledger append before replay. */
    public static void commit(Path root, Map<String, byte[]> images, Image append) throws IOException {
        // Needs at least one full image and at most three entries counting the append, and
        // state.cpmj may only be appended to: two images plus an append pass, three images plus an
        // append fail.
        if (images.isEmpty() || images.size() + (append == null ? 0 : 1) > 3 || images.containsKey("copainmods/state.cpmj")) {
            throw new IOException("Images de transaction invalides");
        }
        // A pending journal must be recovered before a new commit may be written.
        if (Files.exists(journal(root))) {
            throw new IOException("Transaction précédente à reprendre");
        }
        ArrayList<Image> list = new ArrayList<>();
        for (var e : images.entrySet()) {
            // Called only for its checks; the resolved path is not kept.
            target(root, e.getKey());
            list.add(new Image(e.getKey(), Base64.getEncoder().encodeToString(e.getValue()), hash(e.getValue())));
        }
        if (append != null) {
            if (!append.path().equals("copainmods/state.cpmj") || append.offset() == null) {
                throw new IOException("Append invalide");
            }
            list.add(append);
        }
        // Once this journal is durable, the transaction will be replayed even if the process stops
        // before recover finishes.
        write(journal(root), JSON.toJson(new Commit(1, list)).getBytes(StandardCharsets.UTF_8));
        recover(root);
    }

    /** Replays a pending journal after validating it completely; an invalid journal is rejected. */
    public static void recover(Path root) throws IOException {
        Path log = journal(root);
        if (!Files.exists(log)) {
            return;
        }
        Commit c;
        try {
            c = JSON.fromJson(Files.readString(log), Commit.class);
        } catch (RuntimeException ex) {
            throw new IOException("Journal économique illisible", ex);
        }
        // Applies commit's limits again to whatever the file actually holds.
        if (c == null || c.schema() != 1 || c.images() == null || c.images().isEmpty() || c.images().size() > 3) {
            throw new IOException("Journal économique invalide");
        }
        LinkedHashMap<Path, byte[]> decoded = new LinkedHashMap<>();
        HashMap<Path, Long> offsets = new HashMap<>();
        try {
            // Validate the complete journal first, so nothing is written when any image is invalid.
            for (Image i : c.images()) {
                // Malformed base64 throws IllegalArgumentException, which the catch below turns
                // into an IOException.
                byte[] bytes = Base64.getDecoder().decode(i.bytes());
                if (!hash(bytes).equals(i.sha256())) {
                    throw new IOException("Empreinte transaction invalide");
                }
                Path destination = target(root, i.path());
                if (i.offset() != null) {
                    if (!i.path().equals("copainmods/state.cpmj") || i.offset() < 0) {
                        throw new IOException("Append interdit");
                    }
                    // The file may end at the offset or partway through the append from an earlier
                    // replay: offset 100 with 40 bytes accepts sizes 100 to 140.
                    long size = Files.exists(destination) ? Files.size(destination) : 0L;
                    if (size < i.offset() || size > Math.addExact(i.offset(), bytes.length)) {
                        throw new IOException("Révision du journal incompatible");
                    }
                    if (size > i.offset()) {
                        // A replay may overwrite only bytes matching this same append;
                        // a divergent tail stops recovery.
                        try (FileChannel channel = FileChannel.open(destination, StandardOpenOption.READ)) {
                            // Size minus offset is at most bytes.length here, so the int cast
                            // cannot overflow.
                            byte[] existing = new byte[(int) (size - i.offset())];
                            channel.position(i.offset());
                            ByteBuffer buffer = ByteBuffer.wrap(existing);
                            while (buffer.hasRemaining()) {
                                if (channel.read(buffer) < 0) {
                                    throw new IOException("Append tronqué");
                                }
                            }
                            // The tail on disk must equal the same-length prefix of the append.
                            if (!Arrays.equals(existing, Arrays.copyOf(bytes, existing.length))) {
                                throw new IOException("Append contradictoire");
                            }
                        }
                    }
                    offsets.put(destination, i.offset());
                } else if (i.path().equals("copainmods/state.cpmj")) {
                    throw new IOException("Remplacement du journal interdit");
                }
                // Two entries resolving to one path are refused, since the result would depend on
                // their order.
                if (decoded.put(destination, bytes) != null) {
                    throw new IOException("Cible répétée");
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException("Transaction invalide", ex);
        }
        // Files are touched only after every entry passed validation.
        for (var e : decoded.entrySet()) {
            if (offsets.containsKey(e.getKey())) {
                Files.createDirectories(e.getKey().getParent());
                // No truncation: bytes before the offset are kept, and rewriting the same append
                // gives the same file.
                try (FileChannel channel = FileChannel.open(e.getKey(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                    channel.position(offsets.get(e.getKey()));
                    ByteBuffer buffer = ByteBuffer.wrap(e.getValue());
                    while (buffer.hasRemaining()) {
                        channel.write(buffer);
                    }
                    channel.force(true);
                }
                continue;
            }
            write(e.getKey(), e.getValue());
        }
        // Deleting the journal last marks completion; a crash before it leaves the journal for a
        // later recover to replay.
        Files.delete(log);
        forceDirectory(log.getParent());
    }
}
