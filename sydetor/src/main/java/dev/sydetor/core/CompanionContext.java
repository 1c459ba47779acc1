/*
 * Keeps the account, session, tracker and settings objects loaded at startup and writes them back
 * to JSON storage under the game directory's "sydetor" folder. Changes only set a dirty
 * flag, and saveIfDue writes at most once every 5 seconds while that flag is set. rolloverDaily
 * runs its per-account work once per local date.
 */
package dev.sydetor.core;

import dev.sydetor.account.AccountManager;
import dev.sydetor.account.AccountProfile;
import dev.sydetor.leveltracker.JobType;
import dev.sydetor.leveltracker.LevelTrackerService;
import dev.sydetor.leveltracker.TrackerSettings;
import dev.sydetor.leveltracker.eta.EtaCalculator;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.persistence.JsonTrackerRepository;
import dev.sydetor.persistence.TrackerRepository;
import dev.sydetor.session.SessionManager;

import java.time.LocalDate;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/** Shared services and throttled JSON persistence. */
public final class CompanionContext {
    public final AccountManager accounts;
    public final SessionManager sessions;
    public final LevelTrackerService tracker;
    public final TrackerSettings settings;
    public final EtaCalculator eta = new EtaCalculator();
    private final TrackerRepository repository;
    private boolean dirty;
    private long lastSave;
    private LocalDate lastDay;

    public CompanionContext(Logger logger) {
        repository = new JsonTrackerRepository(new JsonStorage(FabricLoader.getInstance().getGameDir().resolve("sydetor"), logger));
        accounts = new AccountManager(repository.loadAccounts());
        sessions = new SessionManager(repository.loadSessions());
        var history = repository.loadHistory();
        settings = repository.loadSettings();
        // The tracker's change callback ignores its argument and only marks the context dirty, so
        // tracker updates reach disk on the next due save.
        tracker = new LevelTrackerService(accounts, sessions, history, ignored -> markDirty());
        // lastDay starts null, so this first call always runs the account loop.
        rolloverDaily();
    }

    public AccountProfile seen(UUID uuid, String name) {
        var profile = accounts.seen(uuid, name, System.currentTimeMillis());
        markDirty();
        return profile;
    }

    public void markDirty() { dirty = true; }

    /** Starts a new local day without fabricating any profession value. */
    public void rolloverDaily() {
        var today = LocalDate.now();
        // lastDay is set before the loop, so later calls on the same date return at once.
        if (today.equals(lastDay)) return;
        lastDay = today;
        for (var account : accounts.all()) {
            for (var job : JobType.values()) {
                var record = account.job(job);
                // Unknown jobs are skipped, and so are jobs whose days list already holds an entry
                // dated today, such as data loaded after a same-day restart.
                if (!record.known || record.days != null && record.days.stream().anyMatch(day -> day != null && today.equals(day.date()))) continue;
                record.today(today);
                markDirty();
            }
        }
    }

    /**
     * lastSave starts at 0, so the first dirty call saves at once; after that, a save at t=10,000
     * means nothing is written before t=15,000.
     */
    public void saveIfDue() { if (dirty && System.currentTimeMillis() - lastSave >= 5000L) save(); }

    public void save() {
        if (!dirty) return;
        repository.saveAccounts(accounts.all());
        repository.saveSessions(sessions.all());
        repository.saveHistory(tracker.history());
        repository.saveSettings(settings);
        // If any write above throws, dirty stays true and the next call tries all four writes
        // again.
        lastSave = System.currentTimeMillis();
        dirty = false;
    }
}
