/*
 * The server-side identity of a special item, read from its PublicBukkitValues custom data. Ids in
 * the "event" namespace or with an "event_" prefix are event items; all others are special items.
 */
package dev.sydetor.special;

public record SpecialItemIdentity(String specialItemId, Kind kind, String rawValue) {
    public enum Kind {
        EVENT_ITEM,
        SPECIAL_ITEM
    }
}
