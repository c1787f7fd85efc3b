package net.minecraft;

/** Stand-in for Minecraft's class_2960 (Identifier): namespace:path. */
public final class class_2960 {
    private final String id;

    private class_2960(String id) { this.id = id; }

    /**
     * Checks no characters here, unlike Minecraft's, which throws on an invalid namespace or path.
     */
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace + ":" + path); }
    public static class_2960 method_60656(String path) { return method_60655("minecraft", path); }
    public String toString() { return id; }
    public boolean equals(Object o) { return o instanceof class_2960 other && id.equals(other.id); }
    public int hashCode() { return id.hashCode(); }
}
