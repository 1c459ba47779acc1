/*
 * One stay of one account on the server, from join to leave, with the gains of each job in it.
 * endedAt stays 0 while the session runs.
 */
package dev.sydetor.session;

import dev.sydetor.leveltracker.JobType;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public final class PlaySession {
    public UUID accountUuid;
    public long startedAt;
    public long endedAt;
    public Map<JobType, JobSessionProgress> jobs = new EnumMap<>(JobType.class);

    /** A running session counts up to now. */
    public long durationMillis() {
        return Math.max(0L, (endedAt == 0L ? System.currentTimeMillis() : endedAt) - startedAt);
    }
}
