// Small working replacement of FTB Teams' dev.ftb.mods.ftbteams.api.FTBTeamsAPI, written from CopainMods' calls.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.data.TeamManagerImpl;

public final class FTBTeamsAPI {
    private static final API INSTANCE = new API() {
        @Override public boolean isManagerLoaded() { return TeamManagerImpl.INSTANCE != null; }
        @Override public TeamManager getManager() { return TeamManagerImpl.INSTANCE; }
    };

    private FTBTeamsAPI() {}

    public static API api() { return INSTANCE; }

    public interface API {
        boolean isManagerLoaded();
        TeamManager getManager();
    }
}
