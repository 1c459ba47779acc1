/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A key binding: the host presses and releases it, the mod reads clicks. */
public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private final Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
        this.category = category;
    }
    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public String saveString() { return key.getName(); }
    public boolean matches(KeyEvent event) { return key.type() == InputConstants.Type.KEYSYM && key.value() == event.key(); }
    public boolean isUnbound() { return key.value() == -1; }
    /** The bound key's name: a letter or digit for printable keys, otherwise the raw name. */
    public Component getTranslatedKeyMessage() {
        int v = key.value();
        return Component.literal(key.type() == InputConstants.Type.KEYSYM && v >= 32 && v < 127 ? String.valueOf((char) v) : key.getName());
    }
    public boolean isDown() { return down; }
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();
        public static Category register(Identifier id) {
            Category c = new Category(id);
            CATEGORIES.add(c);
            return c;
        }
    }
}
