/*
 * Tells whether the client is connected to the MixelPixel server, from the address or the server
 * list name of the current server containing "mixelpixel".
 */
package dev.sydetor.mixelpixel;

import java.util.Locale;

import net.minecraft.client.Minecraft;

public final class MixelPixelServerDetector {
    private MixelPixelServerDetector() {
    }

    public static boolean connected(Minecraft client) {
        var server = client.getCurrentServer();
        return server != null && (mixel(server.ip) || mixel(server.name));
    }

    private static boolean mixel(String value) {
        return value != null && value.toLowerCase(Locale.ROOT).contains("mixelpixel");
    }
}
