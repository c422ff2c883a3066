/*
 * Tests crash recovery in JournalStore through CivicService. When the last record is incomplete,
 * its bytes are moved into a "state.cpmj.torn-" file and the journal is cut back to its last whole
 * record. A bad checksum or header instead makes load fail and leaves every byte in place. open()
 * builds a new store and service on the same file, so closing and reopening acts as a restart.
 */
package be.dalbevo.copainmods.persistence;

import static java.nio.file.StandardOpenOption.APPEND;
import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.companies.CompanyService;
import be.dalbevo.copainmods.government.CivicService;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JournalStoreTest {
    static final CompanyService.Limits LIMITS = new CompanyService.Limits(true, 5, 32, 1_000_000_000L, 10_000);
    static final CivicService.CivicLimits CIVIC = new CivicService.CivicLimits(86_400_000L, 172_800_000L, 2_592_000_000L, true);

    @TempDir Path dir;
    Path file;
    JournalStore journal;
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID();

    CivicService open() throws IOException {
        file = dir.resolve("copainmods/state.cpmj");
        journal = new JournalStore(file);
        return new CivicService(journal, null, null, Clock.systemUTC(), LIMITS, (actor, action) -> {}, CIVIC);
    }

    void assertTailKept(byte[] tail, long intactSize) throws IOException {
        // recoveredTails reports only what this store's own load set aside: after the second
        // reopen it holds one file, although the first torn file is still in the directory.
        var tails = journal.recoveredTails();
        assertEquals(1, tails.size());
        assertTrue(tails.getFirst().getFileName().toString().startsWith("state.cpmj.torn-"));
        assertArrayEquals(tail, Files.readAllBytes(tails.getFirst()));
        // The journal is cut back exactly to the end of its last whole record.
        assertEquals(intactSize, Files.size(file));
    }

    @Test void tornTailIsKeptAsideAndTheJournalStaysWritable() throws IOException {
        var service = open();
        service.profile(a, UUID.randomUUID(), "Alice");
        long intact = Files.size(file);
        service.profile(b, UUID.randomUUID(), "Bob");
        long full = Files.size(file);
        service.close();
        // Dropping the last 7 bytes leaves the second record incomplete. torn is what remains of
        // that record, from the end of the first record to the new end of the file.
        try (var channel = FileChannel.open(file, StandardOpenOption.WRITE)) { channel.truncate(full - 7); }
        byte[] torn = Arrays.copyOfRange(Files.readAllBytes(file), (int) intact, (int) (full - 7));

        service = open();
        // Only the first record is replayed, giving revision 1 with alice alone.
        assertEquals(1, service.snapshot().revision);
        assertEquals(Set.of(a), service.snapshot().identities.keySet());
        assertTailKept(torn, intact);
        // The journal accepts new records after recovery, and Bob's profile written again brings
        // the revision to 2.
        service.profile(b, UUID.randomUUID(), "Bob");
        long rewritten = Files.size(file);
        service.close();

        // Three bytes appended after a whole record form an incomplete header. On reopening they
        // are set aside and both records still load.
        byte[] halfHeader = {0x43, 0x50, 0x4D};
        Files.write(file, halfHeader, APPEND);
        service = open();
        assertEquals(2, service.snapshot().revision);
        assertEquals("Bob", service.snapshot().identities.get(b).rpName());
        assertTailKept(halfHeader, rewritten);
        service.close();
    }

    @Test void corruptRecordsAreRefusedWithoutTouchingTheJournal() throws IOException {
        var service = open();
        service.profile(a, UUID.randomUUID(), "Alice");
        service.profile(b, UUID.randomUUID(), "Bob");
        service.close();
        byte[] original = Files.readAllBytes(file);

        byte[] flipped = original.clone();
        // Flipping one bit 40 bytes from the end keeps the file's length but breaks a checksum.
        flipped[flipped.length - 40] ^= 1;
        assertRefused(flipped, "Somme de contrôle invalide; journal préservé");

        // Sixteen 0xFF bytes after a whole journal are read as a header and refused as corrupt,
        // instead of being set aside like a torn tail.
        byte[] garbage = Arrays.copyOf(original, original.length + 16);
        Arrays.fill(garbage, original.length, garbage.length, (byte) 0xFF);
        assertRefused(garbage, "En-tête de journal corrompu; restauration manuelle nécessaire");
    }

    void assertRefused(byte[] content, String message) throws IOException {
        Files.write(file, content);
        // try-with-resources closes the store even when the assertions fail.
        try (var store = new JournalStore(file)) {
            assertEquals(message, assertThrows(IOException.class, store::load).getMessage());
            assertTrue(store.recoveredTails().isEmpty());
        }
        // The refused file must be unchanged byte for byte, and no torn file may have been created
        // beside it.
        assertArrayEquals(content, Files.readAllBytes(file));
        try (var siblings = Files.list(file.getParent())) {
            assertTrue(siblings.noneMatch(p -> p.getFileName().toString().contains(".torn-")));
        }
    }
}
