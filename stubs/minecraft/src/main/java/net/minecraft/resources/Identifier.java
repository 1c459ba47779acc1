/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }
    public static Identifier parse(String id) {
        int i = id.indexOf(':');
        return i < 0 ? withDefaultNamespace(id) : new Identifier(id.substring(0, i), id.substring(i + 1));
    }
    /** Null unless both parts use only the characters ids allow. */
    public static Identifier tryParse(String id) {
        Identifier r = parse(id);
        return r.namespace.matches("[a-z0-9_.-]+") && r.path.matches("[a-z0-9_./-]+") ? r : null;
    }
    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
}
