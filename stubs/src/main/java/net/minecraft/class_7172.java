package net.minecraft;

/** Stand-in for Minecraft's class_7172 (SimpleOption): holds its value. */
public final class class_7172<T> {
    private final T value;

    class_7172(T value) { this.value = value; }

    public T method_41753() { return value; }
}
