/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    String text();
    Style getStyle();
    List<Component> getSiblings();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key); }
    static MutableComponent empty() { return new MutableComponent(""); }

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit((style, s) -> { b.append(s); return Optional.empty(); }, Style.EMPTY);
        return b.toString();
    }
    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(text()).setStyle(getStyle());
        getSiblings().forEach(s -> c.append(s.copy()));
        return c;
    }
    default MutableComponent plainCopy() { return new MutableComponent(text()).setStyle(getStyle()); }
    /** Visits the text of this node and its siblings, each with its resolved style, until a visitor returns a value. */
    default <T> Optional<T> visit(StyledContentConsumer<T> visitor, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = text().isEmpty() ? Optional.empty() : visitor.accept(style, text());
        for (Component s : getSiblings()) {
            if (r.isPresent()) return r;
            r = s.visit(visitor, style);
        }
        return r;
    }
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.of(this); }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
