/*
 * One entry of the tracker history: an account's job state after a change, with its time and
 * source.
 */
package dev.sydetor.leveltracker;

import java.util.UUID;

public record JobProgressSnapshot(UUID accountUuid, JobType job, long timestamp, int level, long currentXp, long requiredXp, DataSource source) {
}
