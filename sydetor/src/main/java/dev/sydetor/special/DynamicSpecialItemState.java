/*
 * The parts of a special item a player can change after it drops: a rename, extra enchantments
 * and the total enchantment count.
 */
package dev.sydetor.special;

public record DynamicSpecialItemState(boolean renamed, String customName, int enchantmentCount) {
    public static DynamicSpecialItemState from(SpecialItemObservation observation) {
        boolean renamed = observation.customName() != null && !observation.customName().equals(observation.displayName());
        return new DynamicSpecialItemState(renamed, observation.customName(),
                observation.enchantments() == null ? 0 : observation.enchantments().size());
    }
}
