/*
 * What a player's classification report says before it is mapped to the protocol: the item as
 * the mod classified it, the chosen reason, an optional note, and where the canonical definition
 * came from. ProtocolMapper.report cleans and validates it into a ReportRequest.
 */
package dev.sydetor.remote;

import dev.sydetor.protocol.v1.ReportReason;

import java.util.Map;

/** A classification report as entered by the player. */
public record ReportDraft(String specialItemId, String baseItem, Map<String, Integer> enchantments,
                          ReportReason reason, String note, String condition,
                          String canonicalSource, long canonicalRevision) {
}
