/*
 * XP and levels one job gained on one local date.
 */
package dev.sydetor.leveltracker;

import java.time.LocalDate;

public record DailyJobSnapshot(LocalDate date, long xpGained, int levelsGained) {
}
