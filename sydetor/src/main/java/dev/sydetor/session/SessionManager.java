/*
 * Runs at most one play session at a time and keeps the finished ones. begin opens a session for
 * an account (a running one for the same account continues), record adds job gains to it, and
 * finish closes it and stores it with the completed sessions.
 */
package dev.sydetor.session;

import dev.sydetor.account.AccountProfile;
import dev.sydetor.leveltracker.JobType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class SessionManager {
    private final List<PlaySession> completed;
    private PlaySession active;

    public SessionManager(List<PlaySession> loaded) {
        completed = new ArrayList<>(loaded);
    }

    public void begin(AccountProfile account, long now) {
        if (active != null && active.accountUuid.equals(account.uuid)) return;
        finish(now);
        active = new PlaySession();
        active.accountUuid = account.uuid;
        active.startedAt = now;
    }

    /** True when a running session was closed. */
    public boolean finish(long now) {
        if (active == null) return false;
        active.endedAt = now;
        completed.add(active);
        active = null;
        return true;
    }

    /** The account of the running session, or null. */
    public UUID activeAccount() {
        return active == null ? null : active.accountUuid;
    }

    /** Adds gains to the running session when it belongs to the account. */
    public void record(UUID account, JobType job, long xp, int levels) {
        if (active == null || !active.accountUuid.equals(account)) return;
        active.jobs.merge(job, new JobSessionProgress(xp, levels),
                (old, add) -> new JobSessionProgress(old.xpGained() + add.xpGained(), old.levelsGained() + add.levelsGained()));
    }

    /** The account's completed sessions, newest first, at most limit. */
    public List<PlaySession> recent(UUID account, int limit) {
        return completed.stream().filter(s -> account.equals(s.accountUuid))
                .sorted(Comparator.comparingLong((PlaySession s) -> s.startedAt).reversed()).limit(limit).toList();
    }

    public List<PlaySession> all() {
        return new ArrayList<>(completed);
    }
}
