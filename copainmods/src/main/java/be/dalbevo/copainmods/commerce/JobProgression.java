/*
 * Holds the job level math and the one-time job reset. XP thresholds grow with the sum of squares,
 * and levels are found by walking those thresholds. When no per-job entry exists, progress falls
 * back to the older per-player profession record.
 */
package be.dalbevo.copainmods.commerce;

public final class JobProgression {
	public static final int MAX_LEVEL = 100;
	public static final int RESET_REVISION = 1;
	public static final int[] QUEST_GOALS = {32, 96, 192};
	public static final long[] QUEST_REWARDS = {10, 25, 50};
	
	private JobProgression() {
	}
	
	// Cumulative XP needed to reach the given level.
	public static long threshold(int level) {
		int n = Math.max(0, Math.min(MAX_LEVEL, level) - 1);
		// This equals 60 times the sum of squares up to n: level 2 needs 60, level 3 needs 300,
		// level 100 needs 19,701,000, and levels at or below 1 need 0.
		return 10L * n * (n + 1) * (2L * n + 1);
	}
	
	public static boolean resetForRelease(MarketState state) {
		if (state.jobsRevision >= RESET_REVISION) {
			return false;
		}
		state.professions.clear();
		state.jobProgress.clear();
		state.jobsRevision = RESET_REVISION;
		return true;
	}
	
	public static int level(long xp) {
		int level = 1;
		// A linear walk up the thresholds; e.g. 300 XP gives level 3 and 299 XP gives level 2.
		while (level < MAX_LEVEL && xp >= threshold(level + 1)) {
			level++;
		}
		return level;
	}
	
	public static long capped(long xp) {
		return Math.min(threshold(MAX_LEVEL), Math.max(0, xp));
	}
	
	public record Progress(long xp, long day, long actions, int quests) {
	}
	
	public static String key(String player, String job) {
		return player + ":" + job;
	}
	
	public static Progress progress(MarketState s, String player, String job) {
		Progress saved = s.jobProgress.get(key(player, job));
		if (saved != null) {
			return saved;
		}
		MarketState.Profession old = s.professions.get(player);
		return new Progress(old != null && old.job().equals(job) ? capped(old.xp()) : 0, 0, 0, 0);
	}
}
