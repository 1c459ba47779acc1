/*
 * The single seam between the sync code and the network: one request in, one status and body out.
 * An I/O failure throws; every HTTP answer, including error statuses, comes back as a Response.
 */
package dev.sydetor.remote;

import java.io.IOException;

/** Sends one request to the configured backend. */
public interface BackendTransport {
    /**
     * retryAfterSeconds is the parsed Retry-After header, or null when absent or not a number.
     */
    record Response(int status, String body, Long retryAfterSeconds) {}

    /**
     * @param path  request path with query, relative to the backend base
     * @param body  JSON body, or null for none
     * @param token bearer token, or null to send no Authorization header
     */
    Response send(String method, String path, String body, String token) throws IOException;
}
