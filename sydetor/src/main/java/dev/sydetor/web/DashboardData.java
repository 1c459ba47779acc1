/*
 * Turns the companion's live state into nested maps and lists for a web dashboard. snapshot
 * records global fields and settings and reads the tracker history once. It then calls account for
 * each profile, which loads that profile's sessions and calls job for every JobType. job uses
 * pace, day and history to shape its sub-entries, and session shapes each listed play session.
 * Every map is a LinkedHashMap or Map.of, so a serializer walking a LinkedHashMap sees its keys in
 * insertion order. Nothing is cached, so each call reflects the context at that moment.
 */
package dev.sydetor.web;

import dev.sydetor.account.AccountProfile;
import dev.sydetor.core.CompanionContext;
import dev.sydetor.leveltracker.DailyJobSnapshot;
import dev.sydetor.leveltracker.JobProgress;
import dev.sydetor.leveltracker.JobProgressSnapshot;
import dev.sydetor.leveltracker.JobType;
import dev.sydetor.leveltracker.eta.EtaCalculator;
import dev.sydetor.leveltracker.eta.ProgressEstimate;
import dev.sydetor.session.JobSessionProgress;
import dev.sydetor.session.PlaySession;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

public final class DashboardData {
    /**
     * Static helpers only; no instances.
     */
    private DashboardData() {}

    public static Map<String, Object> snapshot(CompanionContext context) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("generatedAt", System.currentTimeMillis());
        // With no active account the value stays null rather than becoming a string.
        result.put("activeAccount", context.sessions.activeAccount() == null ? null : context.sessions.activeAccount().toString());
        result.put("jobs", List.of(JobType.values()).stream().map(Enum::name).toList());
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("defaultTargetLevel", context.settings.defaultTargetLevel);
        settings.put("showEta", context.settings.showEta);
        settings.put("recentSessionCount", context.settings.recentSessionCount);
        settings.put("debugMode", context.settings.debugMode);
        result.put("settings", settings);
        // Read once and passed down, so every account and job filters the same history list
        // instead of querying the tracker again.
        List<JobProgressSnapshot> history = context.tracker.history();
        List<Map<String, Object>> accounts = new ArrayList<>();
        for (AccountProfile account : context.accounts.all()) {
            accounts.add(account(context, account, history));
        }
        result.put("accounts", accounts);
        return result;
    }

    private static Map<String, Object> account(CompanionContext context, AccountProfile account, List<JobProgressSnapshot> history) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("uuid", account.uuid.toString());
        result.put("username", account.username);
        result.put("firstSeen", account.firstSeen);
        result.put("lastSeen", account.lastSeen);
        // True only for the account that the session tracker reports as active; false for every
        // other profile, including when none is active.
        result.put("online", account.uuid.equals(context.sessions.activeAccount()));

        // Integer.MAX_VALUE requests every session the tracker returns for this account. The full
        // list feeds the overall pace and the ETA, while only the first 40 are listed under
        // "sessions".
        List<PlaySession> completed = context.sessions.recent(account.uuid, Integer.MAX_VALUE);
        Map<String, Object> jobs = new LinkedHashMap<>();
        for (JobType type : JobType.values()) {
            jobs.put(type.name(), job(context, account, type, completed, history));
        }
        result.put("jobs", jobs);
        result.put("sessions", completed.stream().limit(40).map(DashboardData::session).toList());
        return result;
    }

    private static Map<String, Object> job(CompanionContext context, AccountProfile account, JobType type, List<PlaySession> completed, List<JobProgressSnapshot> history) {
        JobProgress progress = account.job(type);
        Map<String, Object> result = new LinkedHashMap<>();
        // The target comes from settings for this job, not from the profile's stored targetLevel.
        int target = context.settings.target(type);
        result.put("known", progress.known);
        // For an unknown job these fields are null rather than default numbers. requiredXp is also
        // null when it is not positive, for example 0.
        result.put("level", progress.known ? progress.level : null);
        result.put("currentXp", progress.known ? progress.currentXp : null);
        result.put("requiredXp", progress.known && progress.requiredXp > 0 ? progress.requiredXp : null);
        result.put("totalObservedXp", progress.known ? progress.totalXp : null);
        result.put("targetLevel", target);
        result.put("lastUpdated", progress.known ? progress.lastUpdated : null);

        // Picks the first non-null day dated today in the system's local date. If none matches, or
        // the list is null, xpToday and levelsToday are null.
        DailyJobSnapshot today = progress.days == null ? null : progress.days.stream().filter(d -> d != null && LocalDate.now().equals(d.date())).findFirst().orElse(null);
        result.put("xpToday", today == null ? null : today.xpGained());
        result.put("levelsToday", today == null ? null : today.levelsGained());

        EtaCalculator.Pace overall = context.eta.pace(completed, type);
        // The recent pace uses only the first recentSessionCount sessions. Math.max keeps at least
        // one, so a setting of 0 or -3 becomes 1.
        EtaCalculator.Pace recent = context.eta.pace(completed.stream().limit(Math.max(1, context.settings.recentSessionCount)).toList(), type);
        result.put("overall", pace(overall));
        result.put("recent", pace(recent));

        // A fresh copy carries the dashboard target into the estimate, so the account's own
        // JobProgress is not modified. Only these five fields are copied.
        JobProgress projected = new JobProgress();
        projected.known = progress.known;
        projected.level = progress.level;
        projected.currentXp = progress.currentXp;
        projected.requiredXp = progress.requiredXp;
        projected.targetLevel = target;
        // The last argument returns an empty OptionalLong for every job and level.
        ProgressEstimate estimate = context.eta.estimate(type, projected, completed, (job, level) -> OptionalLong.empty());
        Map<String, Object> eta = new LinkedHashMap<>();
        eta.put("confidence", estimate.confidence().name());
        // Absent values become null so the dashboard can show a blank instead of a number.
        eta.put("sessions", estimate.sessionsRemaining().isPresent() ? estimate.sessionsRemaining().getAsInt() : null);
        eta.put("playtimeSeconds", estimate.playtimeRemaining().isPresent() ? estimate.playtimeRemaining().get().toSeconds() : null);
        result.put("eta", eta);

        // Drops null entries and undated days, sorts newest date first and keeps at most 30. A
        // null days list yields an empty list.
        result.put("days", progress.days == null ? List.of() : progress.days.stream().filter(d -> d != null && d.date() != null).sorted(Comparator.comparing(DailyJobSnapshot::date).reversed()).limit(30).map(DashboardData::day).toList());
        // Keeps only this account's snapshots for this job, newest timestamp first, capped at 30.
        result.put("history", history.stream().filter(s -> s != null && account.uuid.equals(s.accountUuid()) && type == s.job()).sorted(Comparator.comparingLong(JobProgressSnapshot::timestamp).reversed()).limit(30).map(DashboardData::history).toList());
        return result;
    }

    private static Map<String, Object> pace(EtaCalculator.Pace pace) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sessions", pace.sessions());
        // With zero sessions only the count of 0 is reported, and the averages are null instead of
        // values from an empty sample.
        result.put("xpPerSession", pace.sessions() > 0 ? pace.xpPerSession() : null);
        result.put("levelsPerSession", pace.sessions() > 0 ? pace.levelsPerSession() : null);
        result.put("durationSeconds", pace.sessions() > 0 ? pace.averageDuration().toSeconds() : null);
        return result;
    }

    private static Map<String, Object> day(DailyJobSnapshot day) {
        // The date is written with LocalDate's ISO text form, for example 2024-03-05.
        return Map.of("date", day.date().toString(), "xp", day.xpGained(), "levels", day.levelsGained());
    }

    private static Map<String, Object> history(JobProgressSnapshot snapshot) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("timestamp", snapshot.timestamp());
        result.put("level", snapshot.level());
        result.put("currentXp", snapshot.currentXp());
        result.put("requiredXp", snapshot.requiredXp());
        // A snapshot without a source is reported as "UNKNOWN".
        result.put("source", snapshot.source() == null ? "UNKNOWN" : snapshot.source().name());
        return result;
    }

    private static Map<String, Object> session(PlaySession session) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("startedAt", session.startedAt);
        result.put("endedAt", session.endedAt);
        // Integer division truncates: 90500 ms gives 90 seconds.
        result.put("durationSeconds", session.durationMillis() / 1000L);
        Map<String, Object> jobs = new LinkedHashMap<>();
        // A session with a null jobs map is reported with an empty jobs object.
        if (session.jobs != null) {
            for (Map.Entry<JobType, JobSessionProgress> entry : session.jobs.entrySet()) {
                var progress = entry.getValue();
                jobs.put(entry.getKey().name(), Map.of("xp", progress.xpGained(), "levels", progress.levelsGained()));
            }
        }
        result.put("jobs", jobs);
        return result;
    }
}
