package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Games AchievementsClient: unlocks and sets steps of the achievements the
 * host or a test defined (unknown ids are ignored), loads them, and the achievements screen intent.
 */
public final class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "games.intent.SHOW_ACHIEVEMENTS";

    AchievementsClient() {}

    public void unlock(String id) {
        Achievement a = LocalGamesService.achievements.get(id);
        if (a != null) a.unlock();
    }

    public void setSteps(String id, int steps) {
        Achievement a = LocalGamesService.achievements.get(id);
        if (a != null) a.setSteps(steps);
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> copies = new ArrayList<>();
        for (Achievement a : LocalGamesService.achievements.values()) copies.add(a.copy());
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(copies)));
    }

    public Task<Intent> getAchievementsIntent() { return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS)); }
}
