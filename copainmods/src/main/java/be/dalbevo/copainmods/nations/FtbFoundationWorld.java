/*
 * Runs the world side of a paid foundation: payment lookups, charging, and claiming or releasing
 * one FTB Chunks chunk for a team. main queues every operation onto the server thread and refuses
 * work once the adapter is closed or the server stops. A claim journal holds each request's phase
 * (NONE, INTENT, CONFIRMED, RELEASED). CONFIRMED and RELEASED are written only after the team's
 * FTB file has been saved, reread, compared and forced to disk. When the live chunk does not match
 * the journal, the methods throw ReviewRequired and leave the land alone.
 */
package be.dalbevo.copainmods.nations;

import be.dalbevo.copainmods.permissions.ServerPermissions;
import be.dalbevo.copainmods.territories.ClaimAdapter;
import be.dalbevo.copainmods.territories.FtbChunksAccess;
import be.dalbevo.copainmods.territories.TerritoryReservations;

import dev.ftb.mods.ftbchunks.api.ClaimResult;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.data.ChunkTeamDataImpl;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftblibrary.snbt.SNBT;
import dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.data.AbstractTeam;
import dev.ftb.mods.ftbteams.data.TeamManagerImpl;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Main-thread FTB Chunks adapter plus durable reversal state. */
public final class FtbFoundationWorld implements FoundationCoordinator.World, AutoCloseable {
    private final MinecraftServer server;
    private final NationsPayments payments;
    private final FoundationClaimJournal journal;
    private final FtbChunksAccess claims;
    private final Path root;
    /**
     * Volatile so that a close from any thread is seen by main on the caller's thread and by tasks
     * already queued.
     */
    private volatile boolean closed;
    /**
     * The root is made absolute and normalized once so that checked and force can bound paths with
     * startsWith. The claim filter ignores the actor and reads the spawn radius on every check.
     */
    public FtbFoundationWorld(MinecraftServer server) { this.server=server; payments=new NationsPayments(server); root=server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize(); journal=new FoundationClaimJournal(root); claims=new FtbChunksAccess(server,(actor,chunk)->TerritoryReservations.mayClaim(server,chunk,NationsConfig.SPAWN_RESERVATION.get())); }

    /**
     * The state is checked twice: once before queuing, so a stopped server fails without
     * scheduling anything, and again when the task runs, because a close or a stop can happen
     * after submit. Anything thrown, including this check, fails the returned future.
     */
    private <T> java.util.concurrent.CompletableFuture<T> main(java.util.function.Supplier<T> work) {
        if(closed||server.isStopped())return java.util.concurrent.CompletableFuture.failedFuture(new IllegalStateException("Serveur Nations arrêté."));
        return server.submit(()->{if(closed||server.isStopped())throw new IllegalStateException("Serveur Nations arrêté."); return work.get();});
    }
    @Override public java.util.concurrent.CompletableFuture<NationsMoney.Receipt> payment(FoundationRequest request){return main(()->payments.lookup(request));}
    /**
     * The quote, player and chunk are checked and the team is forced to disk before money moves. A
     * throw from either step stops the call before payments.charge runs.
     */
    @Override public java.util.concurrent.CompletableFuture<String> charge(FoundationRequest request){return main(()->{preflight(request); flushTeam(request); return payments.charge(request);});}
    @Override public java.util.concurrent.CompletableFuture<String> cancel(FoundationRequest request){return main(()->payments.cancel(request));}
    @Override public java.util.concurrent.CompletableFuture<String> refund(FoundationRequest request){return main(()->payments.refund(request));}

    private ServerPlayer preflight(FoundationRequest request) {
        // A quote is stale when its fee no longer equals the configured fee, when it is more than
        // 15 minutes old, or when its creation time is more than 5 minutes in the future. For
        // example, a request made 960000 ms ago exceeds the 900000 ms limit and is refused.
        if(request.fee()!=NationsConfig.FOUNDATION_FEE.get()||System.currentTimeMillis()-request.createdAt()>15*60_000L||request.createdAt()>System.currentTimeMillis()+5*60_000L)throw new IllegalArgumentException("Devis périmé ; annule-le puis prépare une nouvelle fondation.");
        ServerPlayer actor=server.getPlayerList().getPlayer(request.actor()); if(actor==null)throw new IllegalStateException("Reviens en jeu pour confirmer le terrain."); if(!ServerPermissions.allowed(actor,"nations.found"))throw new IllegalStateException("Fondation non autorisée."); claims.preflight(actor,request.team(),request.chunk()); return actor;
    }
    /**
     * Passes only for a CONFIRMED entry whose chunk is still held by the same team with the same
     * claim time. A missing receipt and an unreadable journal both become ReviewRequired.
     */
    @Override public java.util.concurrent.CompletableFuture<Void> verifyClaim(FoundationRequest request){return main(()->{ try{if(journal.phase(request)!=FoundationClaimJournal.Phase.CONFIRMED)throw review("Reçu de claim absent."); verifyGeneration(request); return null;}catch(IOException e){throw review("Journal de claim illisible.");}});}
    /**
     * Safe to retry. CONFIRMED only re-verifies, and RELEASED is rejected. INTENT means an earlier
     * attempt stopped mid-claim: a FREE chunk is saved and closed as RELEASED, and any other state
     * needs review. A new request is preflighted (a failure there means a refund), marked INTENT,
     * and then claimed. If FTB throws, a still-FREE chunk is released the same way. On success the
     * team file is flushed and CONFIRMED stores FTB's claim time for verifyGeneration.
     */
    @Override public java.util.concurrent.CompletableFuture<Void> ensureClaim(FoundationRequest request){return main(()->{ try{FoundationClaimJournal.Phase phase=journal.phase(request); if(phase==FoundationClaimJournal.Phase.CONFIRMED){verifyGeneration(request);return null;} if(phase==FoundationClaimJournal.Phase.RELEASED)throw new FoundationCoordinator.ClaimRejected("Claim déjà retiré."); if(phase==FoundationClaimJournal.Phase.INTENT){if(claims.inspect(request.chunk()).status()!=ClaimAdapter.Status.FREE)throw review("Claim interrompu : attribution incertaine."); flushClaims(request);journal.mark(request,FoundationClaimJournal.Phase.RELEASED);throw new FoundationCoordinator.ClaimRejected("Claim interrompu sans terrain acquis.");} ServerPlayer actor; try{actor=preflight(request);}catch(RuntimeException e){throw new FoundationCoordinator.ClaimRejected("Terrain ou joueur devenu indisponible ; remboursement requis.");} journal.mark(request,FoundationClaimJournal.Phase.INTENT); try{claims.claimConfirmed(actor,request.team(),request.chunk());}catch(RuntimeException e){if(claims.inspect(request.chunk()).status()!=ClaimAdapter.Status.FREE)throw review("Claim FTB non confirmé ; inspection requise.");flushClaims(request);journal.mark(request,FoundationClaimJournal.Phase.RELEASED);throw new FoundationCoordinator.ClaimRejected("FTB a refusé le terrain.");} flushClaims(request);journal.mark(request,FoundationClaimJournal.Phase.CONFIRMED,currentClaim(request).getTimeClaimed()); return null;}catch(IOException e){throw review("Sauvegarde du claim non confirmée ; inspection requise.");}});}
    /**
     * NONE and RELEASED need nothing. An INTENT entry is closed only if the chunk is FREE. A
     * CONFIRMED entry must still match its generation before FTB unclaims it. The chunk must then
     * read as unclaimed after the flush, otherwise RELEASED is not written.
     */
    @Override public java.util.concurrent.CompletableFuture<Void> releaseClaim(FoundationRequest request){return main(()->{ try{FoundationClaimJournal.Phase phase=journal.phase(request); if(phase==FoundationClaimJournal.Phase.NONE||phase==FoundationClaimJournal.Phase.RELEASED)return null; if(phase==FoundationClaimJournal.Phase.INTENT){if(claims.inspect(request.chunk()).status()!=ClaimAdapter.Status.FREE)throw review("Claim interrompu : retrait automatique refusé.");} else {verifyGeneration(request);ClaimResult result=teamData(request).unclaim(server.createCommandSourceStack(),position(request),false,false); if(!result.isSuccess())throw review("Retrait du claim refusé par FTB.");} flushClaims(request); if(currentClaim(request)!=null)throw review("Terrain encore protégé ; remboursement suspendu."); journal.mark(request,FoundationClaimJournal.Phase.RELEASED); return null;}catch(IOException e){throw review("Retrait du claim non sauvegardé ; inspection requise.");}});}
    /**
     * The generation is the owning team plus FTB's claim timestamp. If the chunk was unclaimed and
     * claimed again, even by the same team, the timestamp differs and nothing is changed.
     */
    private void verifyGeneration(FoundationRequest request)throws IOException{ClaimedChunk claimed=currentClaim(request);if(claimed==null||!request.team().equals(claimed.getTeamData().getTeam().getId())||claimed.getTimeClaimed()!=journal.claimedAt(request))throw review("Le terrain a changé depuis cette opération ; aucune modification automatique.");}
    private ClaimedChunk currentClaim(FoundationRequest request){return FTBChunksAPI.api().getManager().getChunk(position(request));}
    private ChunkTeamDataImpl teamData(FoundationRequest request){Team team=FTBTeamsAPI.api().getManager().getTeamByID(request.team()).orElseThrow(()->review("Équipe FTB disparue."));return(ChunkTeamDataImpl)FTBChunksAPI.api().getManager().getOrCreateData(team);}
    /**
     * The data is serialized before saving, then the written file is reread and must equal that
     * tag before it is forced. A mismatch raises IOException, which callers turn into
     * ReviewRequired.
     */
    private void flushClaims(FoundationRequest request)throws IOException{ChunkTeamDataImpl data=teamData(request);SNBTCompoundTag expected=data.serializeNBT();data.saveNow();Path file=checked(data.getFile());if(!expected.equals(SNBT.tryRead(file)))throw new IOException("Sauvegarde FTB contradictoire.");force(file);}
    /**
     * Applies the flushClaims procedure to the team file and the team registry. The team's folder
     * is chosen by team type. Any failure becomes IllegalStateException, so charge aborts before
     * payment.
     */
    private void flushTeam(FoundationRequest request){ try{TeamManagerImpl manager=(TeamManagerImpl)FTBTeamsAPI.api().getManager(); AbstractTeam team=(AbstractTeam)manager.getTeamByID(request.team()).orElseThrow(); SNBTCompoundTag expected=team.serializeNBT(server.registryAccess()); SNBTCompoundTag expectedManager=manager.serializeNBT(); manager.saveNow(); String type=team.isPlayerTeam()?"player":team.isPartyTeam()?"party":"server"; Path file=checked(root.resolve("ftbteams").resolve(type).resolve(request.team()+".snbt")); if(!expected.equals(SNBT.tryRead(file)))throw new IOException("Équipe FTB non sauvegardée."); Path managerFile=checked(root.resolve("ftbteams/ftbteams.snbt")); if(!expectedManager.equals(SNBT.tryRead(managerFile)))throw new IOException("Registre FTB non sauvegardé."); force(file); force(managerFile);}catch(IOException|RuntimeException e){throw new IllegalStateException("Équipe FTB non sauvegardée ; aucun débit autorisé.");}}
    /**
     * Rejects paths outside the world root and any symbolic link from the file up to and including
     * the root.
     */
    private Path checked(Path file)throws IOException{file=file.toAbsolutePath().normalize();if(!file.startsWith(root))throw new IOException("Sauvegarde FTB hors du monde.");for(Path p=file;p!=null&&p.startsWith(root);p=p.getParent())if(Files.isSymbolicLink(p))throw new IOException("Sauvegarde FTB : lien interdit.");return file;}
    /**
     * Forces the file, then each parent directory up to the root so that new directory entries
     * persist as well. Directories the platform will not open or force are skipped.
     */
    private void force(Path file)throws IOException{try(FileChannel channel=FileChannel.open(file,StandardOpenOption.WRITE))
 {channel.force(true);}for(Path parent=file.getParent();parent!=null&&parent.startsWith(root);parent=parent.getParent())try(FileChannel channel=FileChannel.open(parent,StandardOpenOption.READ)){channel.force(true);}catch(AccessDeniedException|UnsupportedOperationException ignored){}}
    private static ChunkDimPos position(FoundationRequest request){return new ChunkDimPos(ResourceKey.create(Registries.DIMENSION,ResourceLocation.parse(request.chunk().dimension())),request.chunk().x(),request.chunk().z());}
    private static FoundationCoordinator.ReviewRequired review(String message){return new FoundationCoordinator.ReviewRequired(message);}
    /**
     * Only sets the flag. Tasks already queued see it when they run and fail without doing their
     * work.
     */
    @Override public void close(){closed=true;}
}
