/*
 * How many sessions and how much play time remain until a job's target level, with how far the
 * estimate can be trusted. Values are empty when they cannot be worked out.
 */
package dev.sydetor.leveltracker.eta;

import java.time.Duration;
import java.util.Optional;
import java.util.OptionalInt;

public record ProgressEstimate(Confidence confidence, OptionalInt sessionsRemaining, Optional<Duration> playtimeRemaining) {
    public enum Confidence { UNKNOWN, LOW, MEDIUM, HIGH }
}
