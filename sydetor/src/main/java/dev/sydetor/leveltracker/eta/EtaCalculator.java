/*
 * Works out a job's pace from completed play sessions and the remaining sessions and play time to
 * its target level. Only sessions in which the job gained something count. The XP still needed is
 * the rest of the current level plus the requirement of every level up to the target, as far as
 * the lookup knows them; without those the estimate falls back to levels per session. The
 * target is the job's targetLevel, or the next level when that is not above the current one.
 */
package dev.sydetor.leveltracker.eta;

import dev.sydetor.leveltracker.JobProgress;
import dev.sydetor.leveltracker.JobType;
import dev.sydetor.leveltracker.eta.ProgressEstimate.Confidence;
import dev.sydetor.session.PlaySession;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

public final class EtaCalculator {
    /** XP a job needs for a level, when known. */
    @FunctionalInterface
    public interface RequiredXp {
        OptionalLong requiredXp(JobType job, int level);
    }

    public record Pace(int sessions, double xpPerSession, double levelsPerSession, Duration averageDuration) {}

    public Pace pace(List<PlaySession> sessions, JobType job) {
        int count = 0;
        long xp = 0L, levels = 0L, millis = 0L;
        for (var session : sessions) {
            var progress = session.jobs == null ? null : session.jobs.get(job);
            if (progress == null || progress.xpGained() <= 0L && progress.levelsGained() <= 0) continue;
            count++;
            xp += progress.xpGained();
            levels += progress.levelsGained();
            millis += session.durationMillis();
        }
        return count == 0 ? new Pace(0, 0, 0, Duration.ZERO)
                : new Pace(count, (double) xp / count, (double) levels / count, Duration.ofMillis(millis / count));
    }

    public ProgressEstimate estimate(JobType job, JobProgress progress, List<PlaySession> sessions, RequiredXp required) {
        var pace = pace(sessions, job);
        if (!progress.known || pace.sessions() == 0) return new ProgressEstimate(Confidence.UNKNOWN, OptionalInt.empty(), Optional.empty());
        int target = progress.targetLevel > progress.level ? progress.targetLevel : progress.level + 1;
        Confidence confidence = pace.sessions() >= 6 ? Confidence.HIGH : pace.sessions() >= 3 ? Confidence.MEDIUM : Confidence.LOW;
        Long xpLeft = progress.requiredXp > 0L ? progress.requiredXp - progress.currentXp : null;
        for (int level = progress.level + 1; xpLeft != null && level < target; level++) {
            var needed = required.requiredXp(job, level);
            xpLeft = needed.isPresent() ? xpLeft + needed.getAsLong() : null;
        }
        double sessionsLeft;
        if (xpLeft != null && pace.xpPerSession() > 0) {
            sessionsLeft = xpLeft / pace.xpPerSession();
        } else if (pace.levelsPerSession() > 0) {
            sessionsLeft = (target - progress.level) / pace.levelsPerSession();
            confidence = Confidence.LOW;
        } else {
            return new ProgressEstimate(Confidence.UNKNOWN, OptionalInt.empty(), Optional.empty());
        }
        return new ProgressEstimate(confidence, OptionalInt.of((int) Math.ceil(sessionsLeft)),
                Optional.of(Duration.ofMillis((long) (sessionsLeft * pace.averageDuration().toMillis()))));
    }
}
