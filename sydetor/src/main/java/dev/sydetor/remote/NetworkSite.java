/*
 * The public web site of a backend network lives at the same origin as its API. website turns a
 * configured backend address into a page address there, or nothing when the address is not one
 * RemoteSyncService would accept.
 */
package dev.sydetor.remote;

import java.net.URI;
import java.util.Optional;

/** Derives the backend's public web site addresses. */
public final class NetworkSite {
    private NetworkSite() {
    }

    /** The site page at path ("" for the front page) on the backend's origin. */
    public static Optional<URI> website(String backendUrl, String path) {
        return RemoteSyncService.backendUri(backendUrl).map(uri -> URI.create(uri.getScheme() + "://"
                + uri.getRawAuthority() + (path == null || path.isEmpty() ? "/" : path)));
    }
}
