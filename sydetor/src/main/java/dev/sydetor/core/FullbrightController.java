/*
 * Fullbright: switching on remembers the game's gamma option and raises it to FULL; switching off
 * puts the remembered value back. The on/off state is kept in the feature config, and a state
 * saved as on is applied again by initialize at startup.
 */
package dev.sydetor.core;

import dev.sydetor.persistence.JsonStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;

/** Toggles maximum brightness through the gamma option. */
public final class FullbrightController {
    private static final double FULL = 15.0;
    private static boolean active;
    /** Gamma before fullbright was switched on; vanilla's default until then. */
    private static double previous = 0.5;

    private FullbrightController() {}

    public static void initialize(CompanionFeaturesConfig config) {
        if (config.fullbrightEnabled) set(Minecraft.getInstance(), true);
    }

    public static boolean isActive() { return active; }

    /** Flips fullbright, stores the new state in the config and saves it. */
    public static void toggle(Minecraft client, CompanionFeaturesConfig config, JsonStorage storage) {
        set(client, !active);
        config.fullbrightEnabled = active;
        config.save(storage);
    }

    private static void set(Minecraft client, boolean on) {
        OptionInstance<Double> gamma = client.options.gamma();
        if (on && !active) previous = gamma.get();
        gamma.set(on ? FULL : previous);
        active = on;
    }
}
