// Stand-in example host (not the game): boots Mixin with the host's own service, applies the mods'
// mixin configs from fabric.mod.json and runs HostConsole inside the transforming class loader.
package dev.sydetor.host;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ExampleHost <game-data-folder>");
            System.exit(2);
        }
        JsonObject mod;
        try (var in = ExampleHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json not on the class path");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        HostClassLoader loader = new HostClassLoader(HostMixinService.createTransformer());
        HostMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName(System.getProperty("sydetor.host.console", "dev.sydetor.host.HostConsole"), true, loader)
                .getMethod("run", String.class, String.class).invoke(null, args[0], mod.toString());
    }
}
