package com.google.android.gms.games;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the game services, which this machine does not serve: the device's one player,
 * signed in or out, with the achievements the game declares (steps and unlocks), the scores it
 * submits per leaderboard and the player's sessions, all kept in memory. A call that needs the
 * player throws IllegalStateException while signed out; an unknown or wrong request throws
 * IllegalArgumentException. The show calls open a plain dialog in place of the services' screens.
 */
public class GameServices {
    public static final int TIME_SPAN_DAILY = 0;
    public static final int TIME_SPAN_WEEKLY = 1;
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
    public static final int COLLECTION_FRIENDS = 3;

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static class Achievement {
        int totalSteps;
        int steps;
        boolean unlocked;
    }

    private static final String playerId = "player-" + UUID.randomUUID();
    private static boolean signedIn;
    private static final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
    /** Per leaderboard, each submitted score as {score, time}. */
    private static final Map<String, List<long[]>> scores = new LinkedHashMap<String, List<long[]>>();
    /** Each session as {start, end}; end is 0 while it runs. */
    private static final List<long[]> sessions = new ArrayList<long[]>();

    /** Declares an achievement as the game's console does; 0 steps makes it a plain, non-incremental one. */
    public static synchronized void defineAchievement(String id, int totalSteps) {
        Achievement achievement = new Achievement();
        achievement.totalSteps = totalSteps;
        achievements.put(id, achievement);
    }

    public static synchronized String signIn() {
        if (!signedIn) {
            signedIn = true;
            sessions.add(new long[] { System.currentTimeMillis(), 0 });
        }
        return playerId;
    }

    public static synchronized void signOut() {
        if (signedIn) {
            signedIn = false;
            sessions.get(sessions.size() - 1)[1] = System.currentTimeMillis();
        }
    }

    public static synchronized boolean isSignedIn() {
        return signedIn;
    }

    private static void requireSignedIn() {
        if (!signedIn) {
            throw new IllegalStateException("sign-in required");
        }
    }

    private static Achievement achievement(String id, boolean incremental) {
        requireSignedIn();
        Achievement achievement = achievements.get(id);
        if (achievement == null) {
            throw new IllegalArgumentException("unknown achievement " + id);
        }
        if (incremental && achievement.totalSteps == 0) {
            throw new IllegalArgumentException("achievement " + id + " is not incremental");
        }
        return achievement;
    }

    public static synchronized void unlock(String id) {
        Achievement achievement = achievement(id, false);
        achievement.unlocked = true;
        achievement.steps = achievement.totalSteps;
    }

    /** Adds steps; reaching the total unlocks it. Returns whether it is unlocked. */
    public static synchronized boolean increment(String id, int steps) {
        Achievement achievement = achievement(id, true);
        return setStepsTo(achievement, achievement.steps + steps);
    }

    /** Raises the steps to at least the given number (never lowers them). Returns whether it is unlocked. */
    public static synchronized boolean setSteps(String id, int steps) {
        Achievement achievement = achievement(id, true);
        return setStepsTo(achievement, Math.max(achievement.steps, steps));
    }

    private static boolean setStepsTo(Achievement achievement, int steps) {
        achievement.steps = Math.max(0, Math.min(achievement.totalSteps, steps));
        achievement.unlocked |= achievement.steps == achievement.totalSteps;
        return achievement.unlocked;
    }

    public static synchronized List<Map<String, Object>> loadAchievements() {
        requireSignedIn();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, Achievement> entry : achievements.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("id", entry.getKey());
            item.put("totalSteps", entry.getValue().totalSteps);
            item.put("steps", entry.getValue().steps);
            item.put("unlocked", entry.getValue().unlocked);
            list.add(item);
        }
        return list;
    }

    public static synchronized void submitScore(String leaderboardId, long score) {
        requireSignedIn();
        if (!scores.containsKey(leaderboardId)) {
            scores.put(leaderboardId, new ArrayList<long[]>());
        }
        scores.get(leaderboardId).add(new long[] { score, System.currentTimeMillis() });
    }

    /**
     * The player's best score on the leaderboard within the span (the last day, the last week or
     * all time), or null when there is none. The player is in every collection.
     */
    public static synchronized Long loadPlayerScore(String leaderboardId, int span, int collection) {
        requireSignedIn();
        if (span < TIME_SPAN_DAILY || span > TIME_SPAN_ALL_TIME) {
            throw new IllegalArgumentException("unknown time span " + span);
        }
        if (collection != COLLECTION_PUBLIC && collection != COLLECTION_FRIENDS) {
            throw new IllegalArgumentException("unknown collection " + collection);
        }
        long since = span == TIME_SPAN_DAILY ? System.currentTimeMillis() - DAY
                : span == TIME_SPAN_WEEKLY ? System.currentTimeMillis() - 7 * DAY : Long.MIN_VALUE;
        Long best = null;
        List<long[]> submitted = scores.get(leaderboardId);
        for (long[] score : submitted == null ? new ArrayList<long[]>() : submitted) {
            if (score[1] >= since && (best == null || score[0] > best)) {
                best = score[0];
            }
        }
        return best;
    }

    /** The number of sessions and their average length in minutes (the running one counts up to now). */
    public static synchronized Map<String, Object> loadPlayerStats() {
        requireSignedIn();
        long total = 0;
        for (long[] session : sessions) {
            total += (session[1] == 0 ? System.currentTimeMillis() : session[1]) - session[0];
        }
        Map<String, Object> stats = new HashMap<String, Object>();
        stats.put("numberOfSessions", sessions.size());
        stats.put("averageSessionLength", total / 60000f / sessions.size());
        return stats;
    }

    public static synchronized void showAchievements(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (Map<String, Object> item : loadAchievements()) {
            text.append(item.get("id")).append(": ").append(Boolean.TRUE.equals(item.get("unlocked")) ? "unlocked"
                    : item.get("steps") + "/" + item.get("totalSteps")).append('\n');
        }
        show(activity, "Achievements", text.toString());
    }

    /** One leaderboard's best scores by span, or, for a null id, every leaderboard's best of all time. */
    public static synchronized void showLeaderboard(Activity activity, String leaderboardId) {
        StringBuilder text = new StringBuilder();
        if (leaderboardId == null) {
            for (String id : scores.keySet()) {
                text.append(id).append(": ").append(loadPlayerScore(id, TIME_SPAN_ALL_TIME, COLLECTION_PUBLIC)).append('\n');
            }
        } else {
            text.append("today: ").append(loadPlayerScore(leaderboardId, TIME_SPAN_DAILY, COLLECTION_PUBLIC))
                    .append("\nthis week: ").append(loadPlayerScore(leaderboardId, TIME_SPAN_WEEKLY, COLLECTION_PUBLIC))
                    .append("\nall time: ").append(loadPlayerScore(leaderboardId, TIME_SPAN_ALL_TIME, COLLECTION_PUBLIC));
        }
        show(activity, leaderboardId == null ? "Leaderboards" : leaderboardId, text.toString());
    }

    private static void show(Activity activity, String title, String text) {
        requireSignedIn();
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
