/*
 * Joins a backend in stages: it checks the address and join code locally, probes /v1/info for
 * protocol version 1, then POSTs an enrollment carrying the stripped join code. Each failure,
 * whether an I/O error, an HTTP status or an unparsable answer, maps to a Result with a
 * player-facing message. Failures before a compatible info answer carry a null server version and
 * protocol 0, while later ones repeat the versions from the probe. Only a fully successful
 * enrollment writes to the InstallationIdentity.
 */
package dev.sydetor.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.sydetor.protocol.v1.ProtocolV1;

import java.io.IOException;
import java.net.URI;

/**
 * Joining a backend network: the player enters a server address and a join code, and this
 * performs the compatibility check and then enrollment, reporting the result as an {@link Outcome}.
 */
public final class NetworkJoin {
    public enum Result {
        OK,
        INVALID_URL,
        UNREACHABLE,
        INCOMPATIBLE_SERVER,
        OUTDATED_CLIENT,
        INVALID_CODE,
        ENROLLMENT_DISABLED,
        RATE_LIMITED,
        SERVER_ERROR
    }

    /**
     * serverVersion is null and protocolVersion is 0 whenever the outcome was decided before a
     * compatible info answer was parsed.
     */
    public record Outcome(Result result, String detail, String serverVersion, int protocolVersion) {
        public boolean ok() {
            return result == Result.OK;
        }
    }

    /**
     * With HTML escaping disabled, characters such as < or = in the request JSON are written as
     * they are, not as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private NetworkJoin() {
    }

    /** A join code is 16 to 256 characters without whitespace or control characters. */
    public static boolean validJoinCode(String code) {
        if (code == null) {
            return false;
        }
        // Stripping comes first, so outer whitespace is ignored. A code of 15 characters after
        // stripping fails, and so does a 20-character code with a space inside it.
        String clean = code.strip();
        return clean.length() >= 16 && clean.length() <= 256
                && clean.chars().noneMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c));
    }

    /** Probe {@code GET /v1/info} and evaluate the compatibility contract. */
    public static Outcome checkCompatibility(BackendTransport transport) {
        BackendTransport.Response response;
        try {
            // Sent with no body and, unlike the enrollment call, with no join code.
            response = transport.send("GET", "/v1/info", null, null);
        } catch (IOException unreachable) {
            return new Outcome(Result.UNREACHABLE, "Server not reachable", null, 0);
        }
        int status = response.status();
        // A 404 means the info endpoint is absent, not that the server failed.
        if (status == 404) {
            return new Outcome(Result.INCOMPATIBLE_SERVER, "This server has no Mixel Companion API", null, 0);
        }
        if (status == 429) {
            return new Outcome(Result.RATE_LIMITED, "Too many requests; try again shortly", null, 0);
        }
        // 404 and 429 are tested first so they get their own results. Any other non-2xx status,
        // such as 503, lands here.
        if (status < 200 || status >= 300) {
            return new Outcome(Result.SERVER_ERROR, "Server answered HTTP " + status, null, 0);
        }

        ProtocolV1.ServerInfoResponse info = null;
        try {
            // Gson returns null for a null or empty body, and the check below handles that the
            // same way as a parse failure.
            info = GSON.fromJson(response.body(), ProtocolV1.ServerInfoResponse.class);
        } catch (JsonParseException malformed) {
            // info stays null and the branch below rejects the answer
        }
        // Only protocol version 1 passes: 0 gives INCOMPATIBLE_SERVER, 2 gives OUTDATED_CLIENT,
        // and 1 gives OK.
        if (info == null || info.protocolVersion() < 1) {
            return new Outcome(Result.INCOMPATIBLE_SERVER, "Not a Mixel Companion server", null, 0);
        }
        if (info.protocolVersion() > ProtocolV1.VERSION) {
            return new Outcome(Result.OUTDATED_CLIENT, "Update the mod: server API v" + info.protocolVersion(),
                    info.serverVersion(), info.protocolVersion());
        }
        if (info.protocolVersion() < ProtocolV1.MIN_SUPPORTED_VERSION) {
            return new Outcome(Result.INCOMPATIBLE_SERVER, "Server API v" + info.protocolVersion() + " is too old",
                    info.serverVersion(), info.protocolVersion());
        }
        return new Outcome(Result.OK, "Compatible", info.serverVersion(), info.protocolVersion());
    }

    /**
     * Compatibility check, then enrollment with the join code. On success the identity is switched
     * to the normalized backend address and the issued bearer token is stored.
     */
    public static Outcome enroll(BackendTransport transport, InstallationIdentity identity, String backendUrl,
                                 String joinCode, String clientVersion) {
        // An empty Optional from backendUri means an unusable address. The parsed URI is kept for
        // normalizing the address after success.
        URI uri = RemoteSyncService.backendUri(backendUrl).orElse(null);
        if (uri == null) {
            return new Outcome(Result.INVALID_URL, "Server address is not valid", null, 0);
        }
        // Both local checks run before any request, so a bad address or code never reaches the
        // server.
        if (!validJoinCode(joinCode)) {
            return new Outcome(Result.INVALID_CODE, "The join code looks wrong", null, 0);
        }
        // A failed compatibility outcome is returned unchanged, and no enrollment request is sent.
        Outcome compatible = checkCompatibility(transport);
        if (!compatible.ok()) {
            return compatible;
        }

        BackendTransport.Response response;
        try {
            // The request asks for protocol 1 and falls back to "unknown" for a null client
            // version. The join code is stripped the same way validJoinCode measured it.
            response = transport.send("POST", "/v1/installations", GSON.toJson(
                    new ProtocolV1.EnrollmentRequest(ProtocolV1.VERSION,
                            clientVersion == null ? "unknown" : clientVersion)), joinCode.strip());
        } catch (IOException unreachable) {
            return new Outcome(Result.UNREACHABLE, "Server not reachable", compatible.serverVersion(),
                    compatible.protocolVersion());
        }
        switch (response.status()) {
            case 401 -> {
                return new Outcome(Result.INVALID_CODE, "The server did not accept this join code",
                        compatible.serverVersion(), compatible.protocolVersion());
            }
            case 403 -> {
                // A 403 counts as closed enrollment only when the body contains that marker text;
                // any other 403 is treated as a rejected code.
                Result reason = response.body() != null && response.body().contains("enrollment_disabled")
                        ? Result.ENROLLMENT_DISABLED : Result.INVALID_CODE;
                return new Outcome(reason, reason == Result.ENROLLMENT_DISABLED
                        ? "This server is not accepting new members" : "The server did not accept this join code",
                        compatible.serverVersion(), compatible.protocolVersion());
            }
            case 429 -> {
                return new Outcome(Result.RATE_LIMITED, "Too many attempts; wait a few minutes",
                        compatible.serverVersion(), compatible.protocolVersion());
            }
            default -> {
                // Any 2xx status, such as 201, falls through to parsing the answer, while 500
                // returns SERVER_ERROR here.
                if (response.status() < 200 || response.status() >= 300) {
                    return new Outcome(Result.SERVER_ERROR, "Server answered HTTP " + response.status(),
                            compatible.serverVersion(), compatible.protocolVersion());
                }
            }
        }

        ProtocolV1.EnrollmentResponse enrolled = null;
        try {
            enrolled = GSON.fromJson(response.body(), ProtocolV1.EnrollmentResponse.class);
        } catch (JsonParseException malformed) {
            // enrolled stays null and the branch below rejects the answer
        }
        // Both the token and the installation id are required. Without them the identity is left
        // untouched.
        if (enrolled == null || enrolled.token() == null || enrolled.installationId() == null) {
            return new Outcome(Result.SERVER_ERROR, "Invalid enrollment answer", compatible.serverVersion(),
                    compatible.protocolVersion());
        }
        String normalized = uri.toString();
        // Removes every trailing slash, so an address ending in two slashes loses both. tokenFor
        // must later be given this same form.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // The only write to the identity, reached after every check has passed. The features
        // config is not changed here.
        identity.enrolled(normalized, enrolled.installationId(), enrolled.token());
        return new Outcome(Result.OK, "Enrolled", compatible.serverVersion(), compatible.protocolVersion());
    }
}
