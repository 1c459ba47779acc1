/*
 * Hands a URL to the player. The address is logged and copied to the clipboard, and the screen
 * the request came from stays open, so the player can paste it into a browser.
 */
package dev.sydetor.ui;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Opens links for the player. */
public final class BrowserOpener {
    private static final Logger LOGGER = LoggerFactory.getLogger("sydetor");

    private BrowserOpener() {}

    public static void open(Minecraft minecraft, Screen from, URI uri) {
        LOGGER.info("Opening link {} (from {})", uri, from == null ? "no screen" : from.getClass().getSimpleName());
        minecraft.keyboardHandler.setClipboard(uri.toString());
    }
}
