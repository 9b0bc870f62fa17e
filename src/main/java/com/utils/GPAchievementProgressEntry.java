/*
 * Mutable holder pairing a string ID, null by default, with a float progress starting at 0.
 */
package com.utils;

class GPAchievementProgressEntry {
    public String   mID = null;
    public float    mProgress = 0.0f;
}
