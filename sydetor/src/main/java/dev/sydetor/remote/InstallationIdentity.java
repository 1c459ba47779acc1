/*
 * Keeps the installation's local id, its server-assigned id, the bearer token and the backend that
 * issued it, all in remote-installation.json. The constructor loads the stored record and creates
 * and saves a random local id when none exists. enrolled and forgetToken change fields under the
 * object lock and write the whole record back at once. tokenFor ties the token to its issuing
 * backend by exact string match.
 */
package dev.sydetor.remote;

import dev.sydetor.persistence.JsonStorage;

import java.util.UUID;

/**
 * The client installation identity and its opaque bearer token. The local installation id is
 * generated once and reused; {@link #toString()} never reveals the token, and no method returns it
 * except {@link #tokenFor}.
 */
public final class InstallationIdentity {
    public static final String FILE = "remote-installation.json";

    private final JsonStorage storage;
    private String localInstallationId;
    private String serverInstallationId;
    private String token;
    private String backendUrl;

    private record Stored(String localInstallationId, String serverInstallationId, String token, String backendUrl) {
    }

    public InstallationIdentity(JsonStorage storage) {
        this.storage = storage;
        // The fallback supplier yields null, so when no record is stored every field starts out
        // null.
        Stored stored = storage.load(FILE, Stored.class, () -> null);
        if (stored != null) {
            this.localInstallationId = stored.localInstallationId();
            this.serverInstallationId = stored.serverInstallationId();
            this.token = stored.token();
            this.backendUrl = stored.backendUrl();
        }
        // A blank or missing local id gets a new random UUID. It is saved at once so later runs
        // reuse it.
        if (localInstallationId == null || localInstallationId.isBlank()) {
            localInstallationId = UUID.randomUUID().toString();
            save();
        }
    }

    public synchronized String localInstallationId() {
        return localInstallationId;
    }

    public synchronized String serverInstallationId() {
        return serverInstallationId;
    }

    /** The bearer token, but only for the backend it was issued by — never mixed across servers. */
    public synchronized String tokenFor(String backend) {
        // The comparison is exact and case-sensitive, so an address with a trailing slash counts
        // as a different backend. Callers must pass the same normalized form that was stored at
        // enrollment.
        return backend != null && backend.equals(backendUrl) ? token : null;
    }

    public synchronized boolean enrolledWith(String backend) {
        return tokenFor(backend) != null;
    }

    /**
     * Replaces any earlier backend, id and token in a single step, so a token is never paired with
     * the wrong backend.
     */
    public synchronized void enrolled(String backend, String installationId, String issuedToken) {
        this.backendUrl = backend;
        this.serverInstallationId = installationId;
        this.token = issuedToken;
        save();
    }

    /** Forget the token and server installation id locally. */
    public synchronized void forgetToken() {
        // backendUrl is kept, but once the token is null, tokenFor returns null for every backend.
        this.token = null;
        this.serverInstallationId = null;
        save();
    }

    /**
     * It is not synchronized itself. Its only callers are the constructor and synchronized
     * methods, so it writes a consistent snapshot.
     */
    private void save() {
        storage.save(FILE, storage.encode(new Stored(localInstallationId, serverInstallationId, token, backendUrl)));
    }

    @Override
    public synchronized String toString() {
        return "InstallationIdentity[local=" + localInstallationId + ", server=" + serverInstallationId
                + ", token=" + (token == null ? "none" : "<redacted>") + "]";
    }
}
