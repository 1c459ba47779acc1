/*
 * Decides whether the backend's latest release deserves a one-time chat notice: it must be newer
 * than the installed version, not already announced, and built for the running game version when
 * both sides name one. The link goes to the network's download page, or to the release's own
 * HTTPS download when the backend has no site. statusLine renders the compatibility verdict for
 * the settings screen.
 */
package dev.sydetor.remote;

import dev.sydetor.market.VersionCompatibility;
import dev.sydetor.protocol.v1.ProtocolV1;

import java.net.URI;
import java.util.Optional;

/** Update announcement rules. */
public final class UpdateNotice {
    /** version is what gets remembered as announced; page is the link shown. */
    public record Notice(String version, String headline, URI page) {}

    private UpdateNotice() {
    }

    public static Optional<Notice> check(boolean enabled, String installedVersion, String minecraftVersion,
                                         ProtocolV1.ReleaseResponse release, String announcedVersion,
                                         String backendUrl) {
        if (!enabled || release == null || release.latest() == null) return Optional.empty();
        ProtocolV1.ReleaseDto latest = release.latest();
        String version = latest.version();
        if (version == null || !VersionCompatibility.isNewer(version, installedVersion)) return Optional.empty();
        if (announcedVersion != null && !announcedVersion.isBlank()
                && !VersionCompatibility.isNewer(version, announcedVersion)) {
            return Optional.empty();
        }
        if (minecraftVersion != null && latest.minecraftVersion() != null
                && !latest.minecraftVersion().equals(minecraftVersion)) {
            return Optional.empty();
        }
        Optional<URI> page = NetworkSite.website(backendUrl, "/download");
        if (page.isEmpty() && latest.downloadUrl() != null) {
            try {
                URI download = URI.create(latest.downloadUrl());
                if ("https".equalsIgnoreCase(download.getScheme())) page = Optional.of(download);
            } catch (IllegalArgumentException invalid) {
                // no usable link
            }
        }
        return page.map(uri -> new Notice(version, "SydeTor " + version + " is available", uri));
    }

    /** Short update status for the compatibility verdict; null means not checked yet. */
    public static String statusLine(VersionCompatibility.Status status, String latestVersion) {
        String latest = latestVersion == null ? "" : " " + latestVersion;
        if (status == null) return "update status unknown";
        return switch (status) {
            case CLIENT_UPDATE_AVAILABLE -> "update" + latest + " available";
            case CLIENT_TOO_OLD -> "update" + latest + " required";
            default -> "up to date";
        };
    }
}
