/*
 * Applies job readings and XP gains to an account's stored progress. A reading that changes a
 * known job counts the difference as gained XP and levels for the day and the running session;
 * the first reading of a job only sets the baseline. An XP gain adds to the total, the day and the
 * session, and moves a known counter forward, going up a level when the required XP is reached
 * (the new level's requirement is then unknown until the next reading). Each change is added to
 * the history, which keeps the newest entries only, and reported to the change callback.
 */
package dev.sydetor.leveltracker;

import dev.sydetor.account.AccountManager;
import dev.sydetor.session.SessionManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public final class LevelTrackerService {
    private static final int MAX_HISTORY = 2000;
    private final AccountManager accounts;
    private final SessionManager sessions;
    private final List<JobProgressSnapshot> history;
    private final Consumer<UUID> onChange;

    public LevelTrackerService(AccountManager accounts, SessionManager sessions, List<JobProgressSnapshot> history, Consumer<UUID> onChange) {
        this.accounts = accounts;
        this.sessions = sessions;
        this.history = new ArrayList<>(history);
        this.onChange = onChange;
    }

    /** False when the account is unknown or the reading matches what is stored. */
    public boolean updateJobProgress(UUID account, ParsedJobProgress parsed) {
        var profile = accounts.get(account);
        if (profile == null) return false;
        var record = profile.job(parsed.job());
        if (record.known && record.level == parsed.level() && record.currentXp == parsed.currentXp()
                && record.requiredXp == parsed.requiredXp()) return false;
        if (record.known) {
            // A lower reading is taken as a correction, not as a loss.
            int levels = Math.max(0, parsed.level() - record.level);
            long xp = levels > 0 ? Math.max(0L, record.requiredXp - record.currentXp) + parsed.currentXp()
                    : parsed.level() == record.level ? Math.max(0L, parsed.currentXp() - record.currentXp) : 0L;
            gain(account, parsed.job(), record, xp, levels);
        }
        record.known = true;
        record.level = parsed.level();
        record.currentXp = parsed.currentXp();
        record.requiredXp = parsed.requiredXp();
        if (parsed.totalXp() != null) record.totalXp = parsed.totalXp();
        changed(account, parsed.job(), record, parsed.source());
        return true;
    }

    public void applyXpGain(UUID account, JobType job, long xp, DataSource source) {
        var profile = accounts.get(account);
        if (profile == null || xp <= 0L) return;
        var record = profile.job(job);
        int levels = 0;
        if (record.known) {
            record.currentXp += xp;
            if (record.requiredXp > 0L && record.currentXp >= record.requiredXp) {
                record.currentXp -= record.requiredXp;
                record.requiredXp = 0L;
                record.level++;
                levels = 1;
            }
        }
        gain(account, job, record, xp, levels);
        changed(account, job, record, source);
    }

    public List<JobProgressSnapshot> history() {
        return history;
    }

    private void gain(UUID account, JobType job, JobProgress record, long xp, int levels) {
        if (xp == 0L && levels == 0) return;
        record.totalXp += xp;
        record.gain(LocalDate.now(), xp, levels);
        sessions.record(account, job, xp, levels);
    }

    private void changed(UUID account, JobType job, JobProgress record, DataSource source) {
        long now = System.currentTimeMillis();
        record.lastUpdated = now;
        if (record.known) {
            history.add(new JobProgressSnapshot(account, job, now, record.level, record.currentXp, record.requiredXp, source));
            if (history.size() > MAX_HISTORY) history.subList(0, history.size() - MAX_HISTORY).clear();
        }
        onChange.accept(account);
    }
}
