/*
 * Summarizes where a canonical definition came from and how strong its evidence is, and renders it
 * as one German status line through summary().
 */
package dev.sydetor.canonical;

/** Presentation-friendly source and evidence summary for one special item. */
public record CanonicalProvenance(
        CanonicalStatus status,
        CanonicalSource source,
        CanonicalConfidence confidence,
        int distinctCopies,
        long revision,
        String reason
) {
    public static CanonicalProvenance none(String reason) {
        return new CanonicalProvenance(
                CanonicalStatus.DISCOVERING, CanonicalSource.NONE, CanonicalConfidence.UNKNOWN, 0, 0, reason);
    }

    /**
     * Verified provenance carries no confidence, copy count or revision.
     */
    public static CanonicalProvenance verified(CanonicalSource source, CanonicalStatus status, String reason) {
        return new CanonicalProvenance(status, source, null, 0, 0, reason);
    }

    public String summary() {
        // A null source makes this switch throw NullPointerException.
        String sourceName = switch (source) {
            case LOCAL_VERIFIED -> "verifiziert";
            case REMOTE_VERIFIED -> "server-verifiziert";
            case SERVER_INFERRED -> "geschätzt (Server)";
            case LOCAL_INFERRED -> "geschätzt (lokal)";
            case NONE -> "keine kanonische Definition";
        };
        StringBuilder summary = new StringBuilder(sourceName);
        // Confidence and copy count appear only for inferred sources. For example, SERVER_INFERRED
        // with HIGH and 12 copies gives "geschätzt (Server) · HIGH · 12 Exemplare".
        if (source.inferred() && confidence != null) {
            summary.append(" · ").append(confidence);
        }
        if (source.inferred() && distinctCopies > 0) {
            summary.append(" · ").append(distinctCopies).append(" Exemplare");
        }
        if (status == CanonicalStatus.NEEDS_REVIEW) summary.append(" · Prüfung nötig");
        // The reason text is appended only when there is no definition at all.
        if (reason != null && !reason.isBlank() && source == CanonicalSource.NONE) {
            summary.append(" · ").append(reason);
        }
        return summary.toString();
    }
}
