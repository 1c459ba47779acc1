/*
 * Where a job reading came from: the job menu, the action bar or a chat message.
 */
package dev.sydetor.leveltracker;

public enum DataSource {
    JOB_MENU, ACTIONBAR, CHAT
}
