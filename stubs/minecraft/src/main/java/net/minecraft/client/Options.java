/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public final class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    private int menuBackgroundBlurriness = 5;

    public OptionInstance<Double> gamma() { return gamma; }
    public int getMenuBackgroundBlurriness() { return menuBackgroundBlurriness; }
}
