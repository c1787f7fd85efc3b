package net.minecraft;

/** Stand-in for Minecraft's class_9323 (ComponentMap): only what the mod uses. */
public interface class_9323 {
    default boolean method_57832(class_9331<?> a) { return false; }
}
