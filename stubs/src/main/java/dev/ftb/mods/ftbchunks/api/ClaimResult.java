// Small working replacement of FTB Chunks' dev.ftb.mods.ftbchunks.api.ClaimResult, written from CopainMods' calls.
package dev.ftb.mods.ftbchunks.api;

public interface ClaimResult {
    ClaimResult SUCCESS = new ClaimResult() {
        @Override public boolean isSuccess() { return true; }
        @Override public String getResultId() { return "ok"; }
    };

    boolean isSuccess();
    String getResultId();

    static ClaimResult success() { return SUCCESS; }

    enum StandardProblem implements ClaimResult {
        NOT_OWNER("not_owner"), ALREADY_CLAIMED("already_claimed"), NOT_CLAIMED("not_claimed");

        private final String id;

        StandardProblem(String id) { this.id = id; }

        @Override public boolean isSuccess() { return false; }
        @Override public String getResultId() { return id; }
    }
}
