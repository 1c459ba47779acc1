/*
 * Five origins of a canonical definition; inferred() groups the two computed ones.
 */
package dev.sydetor.canonical;

/** Where the current authoritative canonical definition came from. */
public enum CanonicalSource {
    LOCAL_VERIFIED,
    REMOTE_VERIFIED,
    SERVER_INFERRED,
    LOCAL_INFERRED,
    NONE;

    public boolean inferred() {
        return this == SERVER_INFERRED || this == LOCAL_INFERRED;
    }
}
