/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** Keeps received messages, the oldest dropped beyond 100 (stored and displayed alike). */
public class ChatComponent {
    public final List<Component> messages = new ArrayList<>();
    public final List<Component> displayed = new ArrayList<>();

    public void addMessage(Component message) {
        addMessageToDisplayQueue(message);
        addMessageToQueue(message);
    }
    private void addMessageToDisplayQueue(Component message) {
        displayed.add(message);
        while (displayed.size() > 100) displayed.remove(0);
    }
    private void addMessageToQueue(Component message) {
        messages.add(message);
        while (messages.size() > 100) messages.remove(0);
    }
}
