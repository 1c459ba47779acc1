/*
 * Holds the account profiles by id in load order. seen adds a profile for a new id and refreshes
 * the name and last-seen time of a known one.
 */
package dev.sydetor.account;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AccountManager {
    private final Map<UUID, AccountProfile> accounts = new LinkedHashMap<>();

    public AccountManager(List<AccountProfile> loaded) {
        for (var profile : loaded) accounts.put(profile.uuid, profile);
    }

    public AccountProfile seen(UUID uuid, String name, long now) {
        var profile = accounts.computeIfAbsent(uuid, id -> {
            var created = new AccountProfile();
            created.uuid = id;
            created.firstSeen = now;
            return created;
        });
        profile.username = name;
        profile.lastSeen = now;
        return profile;
    }

    /** Null for an id never seen. */
    public AccountProfile get(UUID uuid) {
        return accounts.get(uuid);
    }

    public List<AccountProfile> all() {
        return new ArrayList<>(accounts.values());
    }
}
