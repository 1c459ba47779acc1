/*
 * The constant names match the clientCondition values that ProtocolValidator accepts.
 */
package dev.sydetor.special;

public enum EventItemCondition {
    CLEAN,
    UNCLEAN,
    BUGGED,
    UNKNOWN,
    UNKNOWN_VARIANT
}
