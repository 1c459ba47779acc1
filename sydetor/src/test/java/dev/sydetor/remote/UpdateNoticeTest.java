/*
 * Tests when UpdateNotice.check offers a newer release. The notice points to the backend URL plus
 * /download. No notice comes when that version was already announced, when the running version
 * already equals the release, or when the game version differs from the release's.
 */
package dev.sydetor.remote;

import static org.junit.jupiter.api.Assertions.*;

import dev.sydetor.core.CompanionFeaturesConfig;
import dev.sydetor.protocol.v1.ProtocolV1;

import java.net.URI;

import org.junit.jupiter.api.Test;

class UpdateNoticeTest {
    private static final ProtocolV1.ReleaseResponse RELEASE = new ProtocolV1.ReleaseResponse(new ProtocolV1.ReleaseDto(
            "1.2.0", "stable", "1.21.11", null, "sydetor-1.2.0.jar", 1, null,
            "https://example.invalid/sydetor-1.2.0.jar", null, null, 0, 1, 1, null), 0);

    @Test
    void newerReleaseIsAnnouncedOnceFromAFreshConfig() {
        var config = new CompanionFeaturesConfig();
        config.backendUrl = "http://127.0.0.1:8787";
        // A fresh config supplies its default announced version, so release 1.2.0 for the same
        // game version is offered to a 1.0.0 client.
        var notice = UpdateNotice.check(true, "1.0.0", "1.21.11", RELEASE, config.announcedUpdateVersion, config.backendUrl);
        assertEquals("1.2.0", notice.orElseThrow().version());
        assertEquals(URI.create("http://127.0.0.1:8787/download"), notice.get().page());
        // Passing back the version just announced suppresses a repeat notice. The next two calls
        // use an empty announced version, so only the version checks decide.
        assertTrue(UpdateNotice.check(true, "1.0.0", "1.21.11", RELEASE, notice.get().version(), config.backendUrl).isEmpty());
        assertTrue(UpdateNotice.check(true, "1.2.0", "1.21.11", RELEASE, "", config.backendUrl).isEmpty());
        assertTrue(UpdateNotice.check(true, "1.0.0", "1.20.4", RELEASE, "", config.backendUrl).isEmpty());
    }
}
