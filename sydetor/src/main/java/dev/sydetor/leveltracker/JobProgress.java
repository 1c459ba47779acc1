/*
 * The stored state of one job of one account. Nothing is known until the first complete reading
 * sets known. requiredXp 0 means the XP needed for the current level is not known. totalXp sums
 * every XP gain observed. days holds one entry per local date with that day's gains.
 */
package dev.sydetor.leveltracker;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public final class JobProgress {
    public boolean known;
    public int level;
    public long currentXp;
    public long requiredXp;
    public long totalXp;
    public int targetLevel;
    public long lastUpdated;
    public List<DailyJobSnapshot> days = new ArrayList<>();

    /** Returns the entry for the date, adding an empty one when none exists yet. */
    public DailyJobSnapshot today(LocalDate date) {
        if (days == null) days = new ArrayList<>();
        for (var day : days) if (day != null && date.equals(day.date())) return day;
        var day = new DailyJobSnapshot(date, 0L, 0);
        days.add(day);
        return day;
    }

    void gain(LocalDate date, long xp, int levels) {
        var day = today(date);
        days.set(days.indexOf(day), new DailyJobSnapshot(date, day.xpGained() + xp, day.levelsGained() + levels));
    }
}
