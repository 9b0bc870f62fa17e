package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/** Stand-in for the Play Games AchievementBuffer: the game's achievements as loaded. */
public final class AchievementBuffer extends DataBuffer<Achievement> {
    public AchievementBuffer(List<Achievement> achievements) { super(achievements, false); }
}
