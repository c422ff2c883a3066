// Small working replacement of FTB Teams' dev.ftb.mods.ftbteams.api.TeamRank, written from CopainMods' calls.
package dev.ftb.mods.ftbteams.api;

public enum TeamRank {
    /**
     * Only two ranks exist in this stub. FTB Teams' TeamRank also has others, such as MEMBER and
     * OFFICER.
     */
    NONE, OWNER;

    public boolean isOwner() { return this == OWNER; }
}
