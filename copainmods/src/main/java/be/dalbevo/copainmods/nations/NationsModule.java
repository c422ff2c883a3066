/*
 * Keeps one database handle and one lazily built NationsService per server, in two maps keyed by
 * object identity. start first tears down any earlier pair for that server. It then registers a
 * disabled, started or failed database, depending on the config flag and on whether the
 * environment settings are accepted. service hands out the cached service only on the server
 * thread, once the database reports READY and the ftbchunks mod is loaded. diagnostic and
 * operationDiagnostic need only a registered database, not a service. close removes and closes the
 * service before the database.
 */
package be.dalbevo.copainmods.nations;

import be.dalbevo.copainmods.nations.persistence.FoundationRepository;
import be.dalbevo.copainmods.nations.persistence.NationsDatabase;
import be.dalbevo.copainmods.nations.persistence.NationsDatabaseSettings;
import be.dalbevo.copainmods.nations.persistence.NationsOperations;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

public final class NationsModule {
    private static final Map<MinecraftServer, NationsDatabase> DATABASES = new IdentityHashMap<>();
    private static final Map<MinecraftServer, NationsService> SERVICES = new IdentityHashMap<>();

    private NationsModule() {
    }

    public static void start(MinecraftServer server) {
        // Closing first means a restart never keeps the old database open or reuses a service
        // built against it.
        close(server);
        NationsDatabase database;
        if (!NationsConfig.DATABASE_ENABLED.get()) {
            database = NationsDatabase.disabled();
        } else {
            try {
                database = NationsDatabase.start(
                        NationsDatabaseSettings.fromEnvironment(System.getenv()),
                        NationsConfig.DATABASE_QUEUE.get());
            } catch (IllegalArgumentException ex) {
                database = NationsDatabase.failed();
            }
        }
        DATABASES.put(server, database);
    }

    public static String diagnostic(MinecraftServer server) {
        NationsDatabase database = DATABASES.get(server);
        // A null entry means start never ran for this server or close has already run.
        return database == null ? "MariaDB : service non démarré." : database.diagnostic();
    }

    public static NationsService service(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Nations hors thread serveur.");
        }
        NationsDatabase database = DATABASES.get(server);
        // These checks run on every call, even after a service is cached, so a database that
        // leaves READY makes later calls throw.
        if (database == null || database.state() != NationsDatabase.State.READY) {
            throw new IllegalStateException("MariaDB non disponible.");
        }
        if (!ModList.get().isLoaded("ftbchunks")) {
            throw new IllegalStateException("FTB Chunks requis.");
        }
        // The service is built once with the database seen on this call and reused until close
        // removes it.
        return SERVICES.computeIfAbsent(server, key -> new NationsService(server, database));
    }

    public static void forget(MinecraftServer server, UUID actor) {
        // This does nothing when no service has been built yet.
        NationsService service = SERVICES.get(server);
        if (service != null) {
            service.forget(actor);
        }
    }

    public static CompletableFuture<String> operationDiagnostic(
            MinecraftServer server,
            UUID id) {
        NationsDatabase database = DATABASES.get(server);
        if (database == null) {
            return CompletableFuture
                    .failedFuture(new IllegalStateException("MariaDB non disponible."));
        }
        // The query runs through the database's submit with connection c. orElseThrow fails the
        // future when no operation has this id, while the foundation details are appended only if
        // a request row exists.
        return database.submit(c -> {
            var operation = NationsOperations.find(c, id).orElseThrow();
            var request = FoundationRepository.find(c, id);
            return "Opération " + id + " · " + operation.status() + " · acteur " + operation.actor()
                    + " · révision " + operation.revision()
                    + request.map(r -> " · " + r.name() + " · " + r.fee() + " C$ · "
                                    + r.chunk().dimension() + " [" + r.chunk().x() + ", "
                                    + r.chunk().z() + "]")
                            .orElse("");
        });
    }

    public static void close(MinecraftServer server) {
        // The service goes first because it was built around the database closed just below.
        NationsService service = SERVICES.remove(server);
        if (service != null) {
            service.close();
        }
        NationsDatabase database = DATABASES.remove(server);
        if (database != null) {
            database.close();
        }
    }
}
