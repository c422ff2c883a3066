// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: only what CopainMods uses.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path))
            throw new ResourceLocationException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }

    public static ResourceLocation parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text)
                : fromNamespaceAndPath(colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon), text.substring(colon + 1));
    }

    public static ResourceLocation tryParse(String text) {
        try { return text == null ? null : parse(text); } catch (ResourceLocationException e) { return null; }
    }

    /**
     * An empty namespace or path is rejected here, whereas Minecraft's character checks accept an
     * empty string.
     */
    private static boolean validNamespace(String s) { return !s.isEmpty() && s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }
    private static boolean validPath(String s) { return !s.isEmpty() && s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
