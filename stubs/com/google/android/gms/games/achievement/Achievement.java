package com.google.android.gms.games.achievement;

/**
 * Stand-in for the Play Games Achievement: standard (unlocked or not) or incremental (steps of a
 * total; unlocked when all are done).
 */
public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final int totalSteps;
    private int currentSteps;
    private boolean unlocked;

    /** totalSteps 0 makes a standard achievement. */
    public Achievement(String id, int totalSteps) {
        this.id = id;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() { return id; }
    public int getType() { return totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD; }
    public int getTotalSteps() { return totalSteps; }
    public int getCurrentSteps() { return currentSteps; }
    public int getState() { return unlocked ? STATE_UNLOCKED : STATE_REVEALED; }

    public void unlock() {
        unlocked = true;
        currentSteps = totalSteps;
    }

    /** Keeps the higher of the stored steps and the given ones. */
    public void setSteps(int steps) {
        currentSteps = Math.max(currentSteps, Math.min(steps, totalSteps));
        if (totalSteps > 0 && currentSteps == totalSteps) unlocked = true;
    }

    public Achievement copy() {
        Achievement a = new Achievement(id, totalSteps);
        a.currentSteps = currentSteps;
        a.unlocked = unlocked;
        return a;
    }
}
