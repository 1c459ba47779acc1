/*
 * XP and levels one job gained during one play session.
 */
package dev.sydetor.session;

public record JobSessionProgress(long xpGained, int levelsGained) {
}
