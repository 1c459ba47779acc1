// Stand-in example host (not the game): loads the game stand-in, the mod and the host console itself,
// passing each class through the Mixin transformer so the mod's mixins apply as in the game.
package dev.sydetor.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class HostClassLoader extends ClassLoader {
    private static final ClassLoader APP = HostClassLoader.class.getClassLoader();
    private static final List<String> OWN = List.of("net.minecraft.", "com.mojang.", "net.fabricmc.api.", "net.fabricmc.fabric.",
            "net.fabricmc.loader.", "dev.sydetor.");
    private static final List<String> SHARED = List.of("dev.sydetor.host.ExampleHost", "dev.sydetor.host.HostMixinService",
            "dev.sydetor.host.HostGlobalProperties", "dev.sydetor.host.HostClassLoader");
    private final IMixinTransformer transformer;

    static {
        registerAsParallelCapable();
    }

    HostClassLoader(IMixinTransformer transformer) {
        super("sydetor-host", APP);
        this.transformer = transformer;
    }

    static byte[] readBytes(String name) throws IOException {
        try (InputStream in = APP.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (OWN.stream().noneMatch(name::startsWith) || SHARED.stream().anyMatch(s -> name.startsWith(s))) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = readBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
