/*
 * Storage contract for Domain.State: load the saved state and commit the next one; compact throws
 * and close does nothing unless overridden.
 */
package be.dalbevo.copainmods.persistence;

import be.dalbevo.copainmods.common.Domain;

import java.io.IOException;

public interface StateStore extends AutoCloseable {
    Domain.State load() throws IOException;
    void commit(Domain.State next) throws IOException;
    default void compact(Domain.State next) throws IOException { throw new IOException("Compaction non disponible pour ce stockage"); }
    @Override default void close() throws IOException {}
}
