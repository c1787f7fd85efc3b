package net.minecraft;

/** Stand-in for Minecraft's class_9331 (ComponentType): only what the mod uses. */
public interface class_9331<T> {
}
