/*
 * evaluate checks protocol numbers before version strings, so a protocol result wins over any
 * version result. When everything passes, the outcome depends only on which protocol is higher.
 * compare backs both version checks through parse and the VERSION pattern, and isNewer wraps
 * compare.
 */
package dev.sydetor.market;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mod-API version compatibility: one evaluation turns the handshake + version facts into a single
 * status the UI can compare against — never by raw string order. Versions compare by numeric
 * {major.minor.patch}, tolerating a leading {@code v}, with pre-release tags ranked below the plain
 * release they precede.
 */
public final class VersionCompatibility {
    private VersionCompatibility() {}

    /**
     * Each status gives the UI two flags; CLIENT_UPDATE_AVAILABLE is the only one that is both
     * usable and recommends an update.
     */
    public enum Status {
        COMPATIBLE(true, false, "Compatible"),
        SERVER_NEWER_COMPATIBLE(true, false, "Server is newer but compatible"),
        CLIENT_UPDATE_AVAILABLE(true, true, "Update available"),
        CLIENT_TOO_OLD(false, true, "Mod version is no longer supported"),
        SERVER_TOO_OLD(false, false, "Server is too old for this mod"),
        PROTOCOL_MISMATCH(false, false, "Protocol mismatch");

        public final boolean usable;
        public final boolean updateRecommended;
        public final String label;

        Status(boolean usable, boolean updateRecommended, String label) {
            this.usable = usable;
            this.updateRecommended = updateRecommended;
            this.label = label;
        }
    }

    /**
     * @param clientProtocol this client's protocol version
     * @param clientMinServer the lowest server protocol this client can talk to
     * @param clientVersion this client's mod version string
     * @param serverProtocol the server's advertised protocol version
     * @param serverMinProtocol the server's advertised minimum supported protocol (non-positive = none)
     * @param minClientVersion the server's advertised minimum supported client version (nullable)
     * @param latestClientVersion the server's advertised latest mod version (nullable)
     */
    public static Status evaluate(
            int clientProtocol,
            int clientMinServer,
            String clientVersion,
            int serverProtocol,
            int serverMinProtocol,
            String minClientVersion,
            String latestClientVersion
    ) {
        // A non-positive protocol number on either side ends the check at PROTOCOL_MISMATCH.
        if (serverProtocol <= 0 || clientProtocol <= 0) return Status.PROTOCOL_MISMATCH;
        // With no server minimum, the server's own protocol becomes the minimum, and a minimum
        // above the protocol is capped to it. Server 5 with minimum 3 accepts client protocols
        // from 3 up.
        int serverMin = serverMinProtocol <= 0 ? serverProtocol : Math.min(serverMinProtocol, serverProtocol);
        if (serverProtocol < clientMinServer) return Status.SERVER_TOO_OLD;
        if (clientProtocol < serverMin) return Status.CLIENT_TOO_OLD;
        if (clientProtocol > serverProtocol && clientMinServer > serverProtocol) return Status.PROTOCOL_MISMATCH;
        // compare returns 0 when either string is unparseable, so an unparseable version passes
        // both version checks.
        if (minClientVersion != null && compare(clientVersion, minClientVersion) < 0) return Status.CLIENT_TOO_OLD;
        if (latestClientVersion != null && compare(clientVersion, latestClientVersion) < 0) {
            return Status.CLIENT_UPDATE_AVAILABLE;
        }
        // Equal protocols, or a client newer than the server, give COMPATIBLE.
        return serverProtocol > clientProtocol ? Status.SERVER_NEWER_COMPATIBLE : Status.COMPATIBLE;
    }

    /**
     * Accepts an optional v, one to three dot-separated digit groups and an optional suffix
     * starting with - or +. "v1.2" parses as 1.2.0, and "1.2.3-rc1" parses as 1.2.3.
     */
    private static final Pattern VERSION = Pattern.compile("^v?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:[-+].*)?$");

    /** Numeric semantic comparison; unparseable versions compare equal. */
    public static int compare(String a, String b) {
        long[] x = parse(a);
        long[] y = parse(b);
        if (x == null || y == null) return 0;
        for (int i = 0; i < 3; i++) {
            if (x[i] != y[i]) return Long.compare(x[i], y[i]);
        }
        // A pre-release sorts before its release; otherwise treat markers as equal.
        boolean preA = a.contains("-");
        // A hyphen anywhere counts, so "1.2.0+build" ranks equal to "1.2.0" but "1.2.0+b-1" ranks
        // below it.
        boolean preB = b.contains("-");
        return preA == preB ? 0 : preA ? -1 : 1;
    }

    /**
     * The comparison is strict, so equal or unparseable versions are not newer.
     */
    public static boolean isNewer(String candidate, String current) {
        return compare(candidate, current) > 0;
    }

    private static long[] parse(String value) {
        if (value == null) return null;
        Matcher match = VERSION.matcher(value.trim());
        if (!match.matches()) return null;
        long[] parts = new long[3];
        for (int i = 0; i < 3; i++) {
            // Missing minor or patch groups become 0. A digit group too large for a long makes
            // Long.parseLong throw NumberFormatException.
            parts[i] = match.group(i + 1) == null ? 0 : Long.parseLong(match.group(i + 1));
        }
        return parts;
    }
}
