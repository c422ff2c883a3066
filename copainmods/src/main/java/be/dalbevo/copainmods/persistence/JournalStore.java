/*
 * Persists Domain.State snapshots as an append-only file of frames, each a 4-byte magic, a 4-byte
 * payload length, the UTF-8 JSON payload and its SHA-256 digest. The constructor takes an
 * exclusive lock on a sibling .lck file, and load must run before any write: it replays every
 * frame, migrates and validates each state, checks that revisions rise by one, and moves a torn
 * final frame into a .torn- backup. commit and commitTogether append the next revision, and
 * compact replaces the file with one checkpoint frame after archiving it. A failed write sets a
 * poisoned flag that blocks later writes.
 */
package be.dalbevo.copainmods.persistence;

import be.dalbevo.copainmods.commerce.AtomicBundle;
import be.dalbevo.copainmods.common.Domain;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;

/** Append-only journal of checksummed frames with torn-tail recovery. */
public final class JournalStore implements StateStore {
    private static final int MAGIC = 0x43504D31;
    /**
     * Marks a compaction snapshot; load accepts it only at offset zero, and its revision becomes
     * compactedRevision instead of being checked for continuity.
     */
    private static final int CHECKPOINT = 0x43504D43;
    /**
     * Payload cap of 16 MiB, checked on read and write; a frame occupies the payload plus 40
     * bytes.
     */
    private static final int MAX_FRAME = 16 * 1024 * 1024;
    private static final Gson JSON = new Gson();
    /**
     * Not final because compact closes it and reopens whatever file then sits at path.
     */
    private FileChannel channel;
    /**
     * The lock is held for the instance's whole life, so a second JournalStore on the same path
     * fails in the constructor.
     */
    private final FileChannel lockChannel;
    private final FileLock lock;
    private final Path path;
    private final List<Path> recoveredTails = new ArrayList<>();
    /**
     * Set on a failed append or reopen and never cleared in this class, so only a new instance can
     * write again.
     */
    private boolean poisoned;
    private boolean loaded;
    /**
     * The revision that the next commit must exceed by exactly one.
     */
    private long lastRevision;
    /**
     * -1 when the file does not start with a checkpoint; otherwise the revision of the checkpoint
     * last read or written.
     */
    private long compactedRevision = -1;

    public JournalStore(Path path) throws IOException {
        this.path = path;
        Files.createDirectories(path.toAbsolutePath().getParent());
        // The lock sits on a separate file because compact replaces the journal file while the
        // lock must stay held.
        lockChannel = FileChannel.open(path.resolveSibling(path.getFileName() + ".lck"), WRITE, CREATE);
        FileLock acquired;
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException, a RuntimeException, when this JVM already holds it;
            // each path closes the channel before failing.
            acquired = lockChannel.tryLock();
        } catch (RuntimeException | IOException ex) {
            lockChannel.close();
            throw ex;
        }
        if (acquired == null) {
            lockChannel.close();
            throw new IOException("Journal déjà ouvert");
        }
        lock = acquired;
        try {
            // If the journal cannot be opened, the lock is released before rethrowing so the path
            // is not left locked.
            channel = FileChannel.open(path, CREATE, READ, WRITE);
        } catch (IOException ex) {
            lock.release();
            lockChannel.close();
            throw ex;
        }
    }
    /**
     * Every Java platform must provide SHA-256, so the missing-algorithm case is treated as
     * impossible.
     */
    private static byte[] hash(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); }
        catch (NoSuchAlgorithmException ex) { throw new AssertionError(ex); }
    }
    /**
     * Loops over short reads until the buffer is full; returns false if end of file comes first,
     * otherwise flips the buffer for reading.
     */
    private boolean read(ByteBuffer b) throws IOException {
        while (b.hasRemaining()) if (channel.read(b) < 0) return false;
        b.flip();
        return true;
    }
    @Override public synchronized Domain.State load() throws IOException {
        // Reset first so that a failed reload leaves commit, commitTogether and compact refused.
        loaded = false;
        compactedRevision = -1;
        channel.position(0);
        Domain.State last = new Domain.State();
        // Offset just past the last fully verified frame; a torn tail is cut back to here.
        long validEnd = 0;
        while (channel.position() < channel.size()) {
            ByteBuffer header = ByteBuffer.allocate(8);
            if (!read(header)) {
                // A short header at offset zero beside an .archive-r sibling means a compacted
                // journal lost its checkpoint, so it is refused rather than emptied.
                if (validEnd == 0) try (var siblings = Files.list(path.toAbsolutePath().getParent())) {
                    if (siblings.anyMatch(p -> p.getFileName().toString().startsWith(path.getFileName() + ".archive-r")))
                        throw new IOException("En-tête initial incomplet après compaction; restaurer une archive");
                }
                // Example: frames end at 1040 and the file holds 1045 bytes; the 8-byte header
                // cannot be filled, so bytes 1040 to 1045 go to a .torn- file and the journal is
                // cut to 1040.
                truncateTail(validEnd); break;
            }
            int magic = header.getInt(); int length = header.getInt();
            // A bad magic, a checkpoint after the first frame, or a length outside 1..MAX_FRAME
            // counts as corruption, not a torn write, so nothing is truncated.
            if ((magic != MAGIC && magic != CHECKPOINT) || (magic == CHECKPOINT && validEnd != 0) || length < 1 || length > MAX_FRAME)
                throw new IOException("En-tête de journal corrompu; restauration manuelle nécessaire");
            ByteBuffer frame = ByteBuffer.allocate(length + 32);
            if (!read(frame)) {
                // A checkpoint holds the whole compacted state, so a partial one cannot be dropped
                // like an ordinary tail frame.
                if (magic == CHECKPOINT) throw new IOException("Point de contrôle incomplet; restaurer une archive");
                truncateTail(validEnd); break;
            }
            byte[] payload = new byte[length]; byte[] digest = new byte[32];
            frame.get(payload); frame.get(digest);
            // A complete frame with a wrong digest is corruption, so the file is left untouched.
            if (!Arrays.equals(hash(payload), digest)) throw new IOException("Somme de contrôle invalide; journal préservé");
            Domain.State next;
            try {
                next = JSON.fromJson(new String(payload, StandardCharsets.UTF_8), Domain.State.class);
                next = SchemaMigrations.upgrade(next);
                validate(next);
                // Ordinary frames must continue from the previous state; for example, after a
                // checkpoint at revision 7 the next frame must carry 8.
                if (magic == CHECKPOINT) compactedRevision = next.revision;
                else if (next.revision != last.revision + 1) throw new IOException("Révision discontinue");
            } catch (RuntimeException ex) {
                // Only runtime failures from parsing, migration or validation are rewrapped;
                // IOExceptions from validate or the revision check pass through unchanged.
                throw new IOException("État de sauvegarde invalide", ex);
            }
            last = next;
            validEnd = channel.position();
        }
        // Leaving the position at end of file makes later writes append.
        channel.position(channel.size()); loaded = true; lastRevision = last.revision;
        return last;
    }
    private void truncateTail(long end) throws IOException {
        // The random name and CREATE_NEW keep repeated recoveries from overwriting an earlier
        // backup.
        Path backup = path.resolveSibling(path.getFileName() + ".torn-" + UUID.randomUUID());
        try (FileChannel target = FileChannel.open(backup, CREATE_NEW, WRITE)) {
            // transferTo may copy fewer bytes than asked, so it loops; a zero count aborts before
            // anything is truncated, instead of spinning.
            for (long transferred, position = end; position < channel.size(); position += transferred) {
                transferred = channel.transferTo(position, channel.size() - position, target);
                if (transferred <= 0) throw new IOException("Impossible de préserver la fin du journal");
            }
            // The backup is forced to disk before the journal is cut, so the removed bytes are
            // already stored durably elsewhere.
            target.force(true);
        }
        recoveredTails.add(backup);
        channel.position(end); channel.truncate(end); channel.force(true);
    }
    public List<Path> recoveredTails() { return List.copyOf(recoveredTails); }

    /**
     * Throws on the first inconsistency. load runs it on every frame, and each write path runs it
     * before touching the file.
     */
    static void validate(Domain.State s) throws IOException {
        if (s == null || s.schema != 3) throw new IOException("Schéma inconnu : migration requise");
        if (s.companies == null || s.employment == null || s.contracts == null || s.invoices == null
                || s.properties == null || s.accounts == null || s.receipts == null || s.audit == null || s.companyProfiles == null)
            throw new IOException("Collection de sauvegarde manquante");
        var names = new HashSet<String>();
        for (var e : s.companies.entrySet()) {
            var c = e.getValue();
            // Each company needs its key equal to its id, exactly one DIRECTOR, and a name unique
            // ignoring case under Locale.ROOT.
            if (c == null || !e.getKey().equals(c.id()) || c.members().values().stream()
                    .filter(r -> r == Domain.Role.DIRECTOR).count() != 1 || !names.add(c.name().toLowerCase(Locale.ROOT)))
                throw new IOException("Entreprise invalide");
            var profile = s.companyProfiles.get(e.getKey());
            if (profile == null || !e.getKey().equals(profile.company()) || profile.kind() == null || profile.emblem() == null
                    || profile.colorRgb() < 0 || profile.colorRgb() > 0xFFFFFF)
                throw new IOException("Profil d'entreprise invalide");
            // A subsidiary must name another existing company whose profile is HOLDING, and an
            // active subsidiary cannot sit under an inactive holding; other kinds may not name a
            // parent.
            if (profile.kind() == Domain.CompanyKind.SUBSIDIARY) {
                var holding = profile.parentHolding() == null ? null : s.companyProfiles.get(profile.parentHolding());
                var parentCompany = profile.parentHolding() == null ? null : s.companies.get(profile.parentHolding());
                if (profile.parentHolding() == null || profile.parentHolding().equals(e.getKey()) || holding == null
                        || holding.kind() != Domain.CompanyKind.HOLDING || parentCompany == null
                        || (c.active() && !parentCompany.active()))
                    throw new IOException("Liaison de filiale invalide");
            } else if (profile.parentHolding() != null) throw new IOException("Holding parente réservée aux filiales");
        }
        // Every company was just shown to own a profile under its id, so equal sizes rule out
        // profiles with no company.
        if (s.companyProfiles.size() != s.companies.size()) throw new IOException("Profil d'entreprise orphelin");
        for (var e : s.employment.entrySet()) {
            var v = e.getValue();
            // periodMillis must be at least one hour (3,600,000 ms).
            if (!e.getKey().equals(v.id()) || v.salary() <= 0 || v.periodMillis() < 3_600_000L || !s.companies.containsKey(v.company())
                    || v.employee() == null || v.employer() == null) throw new IOException("Emploi invalide");
        }
        for (var e : s.contracts.entrySet()) {
            var c = e.getValue();
            if (!e.getKey().equals(c.id()) || c.price() <= 0 || c.status() == null || c.supplier().equals(c.customer())
                    || !s.companies.containsKey(c.supplier()) || !s.companies.containsKey(c.customer())) throw new IOException("Contrat invalide");
        }
        var billed = new HashSet<UUID>();
        for (var e : s.invoices.entrySet()) {
            var i = e.getValue(); var c = s.contracts.get(i.contract());
            // The amount must equal the contract price, the parties must match supplier and
            // customer, and billed allows at most one invoice per contract.
            if (!e.getKey().equals(i.id()) || i.amount() <= 0 || c == null || i.amount() != c.price()
                    || !i.issuer().equals(c.supplier()) || !i.recipient().equals(c.customer()) || !billed.add(i.contract()))
                throw new IOException("Facture invalide");
        }
        for (var e : s.properties.entrySet()) {
            var p = e.getValue();
            if (!e.getKey().equals(p.id()) || !s.companies.containsKey(p.company()) || p.property() == null || p.occupant() == null)
                throw new IOException("Liaison immobilière invalide");
        }
        for (var e : s.accounts.entrySet()) {
            var a = e.getValue(); var c = s.companies.get(a.company());
            // Accounts are keyed by company, and the owner must be that company's director.
            if (!e.getKey().equals(a.company()) || c == null || c.members().get(a.owner()) != Domain.Role.DIRECTOR)
                throw new IOException("Liaison de compte invalide");
        }
        var auditIds = new HashSet<UUID>();
        for (var a : s.audit) {
            var receipt = s.receipts.get(a.id());
            // Each audit entry needs a unique id and a receipt with a matching actor and result.
            if (receipt == null || !auditIds.add(a.id()) || !a.actor().equals(receipt.actor()) || !a.target().equals(receipt.result()))
                throw new IOException("Audit invalide");
        }
        // Revision must equal the audit count; for example, revision 5 requires exactly 5 audit
        // entries and 5 receipts.
        if (s.audit.size() != s.receipts.size() || s.revision != s.audit.size()) throw new IOException("Audit ou révision incohérents");
        ExtendedValidation.validate(s);
    }
    @Override public synchronized void commit(Domain.State state) throws IOException {
        if (poisoned) throw new IOException("Journal arrêté après erreur d'écriture");
        // Requires a prior load and exactly the next revision: lastRevision 12 accepts only 13.
        if (!loaded || state.revision != lastRevision + 1) throw new IOException("Chargement initial ou révision du journal incorrects");
        validate(state);
        byte[] payload = JSON.toJson(state).getBytes(StandardCharsets.UTF_8);
        if (payload.length > MAX_FRAME) throw new IOException("Limite du journal atteinte; maintenance requise");
        // Caps the file at 512 MiB (536,870,912 bytes), counting this frame's 40 extra bytes; for
        // example, at 536,870,800 bytes a 100-byte payload would reach 536,870,940 and is refused.
        if (channel.size() + payload.length + 40L > (512L << 20))
            throw new IOException("Journal à 512 Mio; archivage/maintenance nécessaire avant toute nouvelle écriture");
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 40).putInt(MAGIC).putInt(payload.length)
                .put(payload).put(hash(payload));
        frame.flip();
        try {
            while (frame.hasRemaining()) channel.write(frame);
            // lastRevision advances only after force returns, so a failed write leaves it
            // unchanged and poisons the store.
            channel.force(true);
            lastRevision = state.revision;
        } catch (IOException ex) { poisoned = true; throw ex; }
    }

    /** Atomically commits a journal append together with the given image files. */
    public synchronized void commitTogether(Domain.State next, Path root, Map<String, byte[]> images) throws IOException {
        if (poisoned || !loaded || next.revision != lastRevision + 1)
            throw new IOException("Révision incompatible");
        // The journal must sit at root/copainmods/state.cpmj because the bundle refers to it by
        // that relative name.
        if (!path.toAbsolutePath().normalize().equals(root.toAbsolutePath().normalize().resolve("copainmods/state.cpmj")))
            throw new IOException("Journal non standard");
        validate(next);
        byte[] payload = JSON.toJson(next).getBytes(StandardCharsets.UTF_8);
        if (payload.length > MAX_FRAME || channel.size() + payload.length + 40L > (512L << 20))
            throw new IOException("Journal plein");
        byte[] frame = ByteBuffer.allocate(payload.length + 40).putInt(MAGIC).putInt(payload.length)
                .put(payload).put(hash(payload)).array();
        // The frame is not written through this channel; it travels in the bundle as a Base64
        // image, with its hash and the current journal size.
        var append = new AtomicBundle.Image("copainmods/state.cpmj", Base64.getEncoder().encodeToString(frame),
                AtomicBundle.hash(frame), channel.size());
        try {
            AtomicBundle.commit(root, images, append);
            // Re-seeks to the new end, since the bundle's bytes did not move this channel's
            // position.
            channel.position(channel.size());
            lastRevision = next.revision;
        } catch (IOException ex) {
            poisoned = true; throw ex;
        }
    }
    @Override public synchronized void close() throws IOException {
        // Nested finally blocks release the lock and close the lock file even if closing the
        // journal throws.
        try { if (channel.isOpen()) channel.close(); }
        finally {
            try { if (lock.isValid()) lock.release(); }
            finally { if (lockChannel.isOpen()) lockChannel.close(); }
        }
    }

    @Override public synchronized void compact(Domain.State state) throws IOException {
        // Compaction snapshots the current state, so its revision must equal lastRevision rather
        // than follow it.
        if (poisoned || !loaded || state.revision != lastRevision) throw new IOException("État du journal incompatible avec une compaction");
        validate(state);
        // When they are equal, the file is already a checkpoint at this revision with no frames
        // after it.
        if (compactedRevision == lastRevision) return;
        byte[] payload = JSON.toJson(state).getBytes(StandardCharsets.UTF_8);
        if (payload.length > MAX_FRAME) throw new IOException("Point de contrôle trop volumineux");
        // The checkpoint is forced to a temporary sibling first, so the journal is only ever
        // replaced by a complete file.
        Path temporary = path.resolveSibling(path.getFileName() + ".checkpoint-" + UUID.randomUUID());
        Path archive = path.resolveSibling(path.getFileName() + ".archive-r" + lastRevision + "-" + UUID.randomUUID());
        // The archive is copied and forced under a .copying name, then atomically renamed.
        Path copying = archive.resolveSibling(archive.getFileName() + ".copying");
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 40).putInt(CHECKPOINT).putInt(payload.length)
                .put(payload).put(hash(payload));
        frame.flip();
        try (FileChannel target = FileChannel.open(temporary, CREATE_NEW, WRITE)) {
            while (frame.hasRemaining()) target.write(frame);
            target.force(true);
        }
        Files.copy(path, copying);
        try (FileChannel backup = FileChannel.open(copying, WRITE)) { backup.force(true); }
        Files.move(copying, archive, ATOMIC_MOVE);
        // Closing drops the handle to the old file; the channel is reopened on whichever file then
        // sits at path.
        channel.close();
        try {
            Files.move(temporary, path, ATOMIC_MOVE, REPLACE_EXISTING);
            compactedRevision = lastRevision;
        } catch (Throwable e) {
            // If the replace fails, the old journal is still at path, so it is reopened at its end
            // before rethrowing; a failed reopen poisons the store.
            try { channel = FileChannel.open(path, READ, WRITE); channel.position(channel.size()); }
            catch (IOException ex) { poisoned = true; throw ex; }
            throw e;
        }
        try { channel = FileChannel.open(path, READ, WRITE); channel.position(channel.size()); }
        catch (IOException ex) { poisoned = true; throw ex; }
    }

    public static void verify(Domain.State state) throws IOException { validate(state); }

}
