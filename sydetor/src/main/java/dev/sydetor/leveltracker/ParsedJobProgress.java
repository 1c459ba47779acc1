/*
 * One complete job reading from a menu, the action bar or chat: level, XP inside that level and
 * the XP that level requires. totalXp is the job's total XP when the text shows it, else null.
 */
package dev.sydetor.leveltracker;

public record ParsedJobProgress(JobType job, int level, long currentXp, long requiredXp, Long totalXp, DataSource source) {
}
