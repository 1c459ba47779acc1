/*
 * Loads and saves the tracker's accounts, completed sessions, history and settings.
 */
package dev.sydetor.persistence;

import dev.sydetor.account.AccountProfile;
import dev.sydetor.leveltracker.JobProgressSnapshot;
import dev.sydetor.leveltracker.TrackerSettings;
import dev.sydetor.session.PlaySession;

import java.util.List;

public interface TrackerRepository {
    List<AccountProfile> loadAccounts();

    List<PlaySession> loadSessions();

    List<JobProgressSnapshot> loadHistory();

    TrackerSettings loadSettings();

    void saveAccounts(List<AccountProfile> accounts);

    void saveSessions(List<PlaySession> sessions);

    void saveHistory(List<JobProgressSnapshot> history);

    void saveSettings(TrackerSettings settings);
}
