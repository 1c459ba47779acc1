/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

/** Incoming messages; a listener returning false hides the message. */
public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(ls -> (m, o) -> ls.stream().allMatch(l -> l.allowReceiveGameMessage(m, o)));
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(ls -> (m, s, p, b, t) -> ls.stream().allMatch(l -> l.allowReceiveChatMessage(m, s, p, b, t)));
    public interface AllowGame { boolean allowReceiveGameMessage(Component message, boolean overlay); }
    /** The signed message, sender profile and chat type are not modelled by the stand-in. */
    public interface AllowChat { boolean allowReceiveChatMessage(Component message, Object signedMessage, Object sender, Object params, Instant receptionTimestamp); }
}
