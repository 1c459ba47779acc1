/*
 * Tracker settings stored as JSON. A job's target level comes from targets, else from
 * defaultTargetLevel; a target at or below the current level means the next level.
 */
package dev.sydetor.leveltracker;

import java.util.EnumMap;
import java.util.Map;

public final class TrackerSettings {
    public int defaultTargetLevel;
    public boolean showEta = true;
    /** How many of the newest sessions make up the recent pace. */
    public int recentSessionCount = 5;
    public boolean debugMode;
    public Map<JobType, Integer> targets = new EnumMap<>(JobType.class);

    public int target(JobType job) {
        return targets == null ? defaultTargetLevel : targets.getOrDefault(job, defaultTargetLevel);
    }
}
