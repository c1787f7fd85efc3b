package net.minecraft;

/** Stand-in for Minecraft's class_10515 (SpecialModelRenderer): only what the mod uses. */
public interface class_10515<T> {
}
