// Small working replacement of FTB Chunks' dev.ftb.mods.ftbchunks.api.FTBChunksAPI, written from CopainMods' calls.
package dev.ftb.mods.ftbchunks.api;

public final class FTBChunksAPI {
    private static final API INSTANCE = new API() {
        @Override public boolean isManagerLoaded() { return ClaimedChunkManager.INSTANCE != null; }
        @Override public ClaimedChunkManager getManager() { return ClaimedChunkManager.INSTANCE; }
    };

    private FTBChunksAPI() {}

    public static API api() { return INSTANCE; }

    public interface API {
        boolean isManagerLoaded();
        ClaimedChunkManager getManager();
    }
}
