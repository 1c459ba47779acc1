/*
 * Keeps the tracker data in four JSON files of a JsonStorage folder. Missing or unreadable files
 * load as empty lists or default settings.
 */
package dev.sydetor.persistence;

import com.google.gson.reflect.TypeToken;

import dev.sydetor.account.AccountProfile;
import dev.sydetor.leveltracker.JobProgressSnapshot;
import dev.sydetor.leveltracker.TrackerSettings;
import dev.sydetor.session.PlaySession;

import java.util.ArrayList;
import java.util.List;

public final class JsonTrackerRepository implements TrackerRepository {
    private static final String ACCOUNTS = "accounts.json";
    private static final String SESSIONS = "sessions.json";
    private static final String HISTORY = "job-history.json";
    private static final String SETTINGS = "tracker-settings.json";
    private final JsonStorage storage;

    public JsonTrackerRepository(JsonStorage storage) {
        this.storage = storage;
    }

    private <T> List<T> list(String file, Class<T> type) {
        return storage.load(file, TypeToken.getParameterized(List.class, type).getType(), ArrayList::new);
    }

    @Override public List<AccountProfile> loadAccounts() { return list(ACCOUNTS, AccountProfile.class); }

    @Override public List<PlaySession> loadSessions() { return list(SESSIONS, PlaySession.class); }

    @Override public List<JobProgressSnapshot> loadHistory() { return list(HISTORY, JobProgressSnapshot.class); }

    @Override public TrackerSettings loadSettings() { return storage.load(SETTINGS, TrackerSettings.class, TrackerSettings::new); }

    @Override public void saveAccounts(List<AccountProfile> accounts) { storage.save(ACCOUNTS, storage.encode(accounts)); }

    @Override public void saveSessions(List<PlaySession> sessions) { storage.save(SESSIONS, storage.encode(sessions)); }

    @Override public void saveHistory(List<JobProgressSnapshot> history) { storage.save(HISTORY, storage.encode(history)); }

    @Override public void saveSettings(TrackerSettings settings) { storage.save(SETTINGS, storage.encode(settings)); }
}
