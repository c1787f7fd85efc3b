package net.minecraft;

/** Stand-in for Minecraft's class_6880 (RegistryEntry): only what the mod uses. */
public interface class_6880<T> {
}
