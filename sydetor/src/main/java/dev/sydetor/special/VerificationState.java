/*
 * How far a special item's canonical definition has been confirmed by the player.
 */
package dev.sydetor.special;

public enum VerificationState {
    VERIFIED,
    NEEDS_REVIEW,
    CONFLICT,
    UNVERIFIED
}
