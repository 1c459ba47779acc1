/*
 * One Minecraft account seen on the server: its id, last known name, when it was first and last
 * seen, and its job progress per job.
 */
package dev.sydetor.account;

import dev.sydetor.leveltracker.JobProgress;
import dev.sydetor.leveltracker.JobType;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public final class AccountProfile {
    public UUID uuid;
    public String username;
    public long firstSeen;
    public long lastSeen;
    public Map<JobType, JobProgress> jobs = new EnumMap<>(JobType.class);

    /** Returns the job's progress, adding an unknown entry on first use. */
    public JobProgress job(JobType type) {
        return jobs.computeIfAbsent(type, ignored -> new JobProgress());
    }
}
