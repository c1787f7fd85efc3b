package net.minecraft;

/** Stand-in for Minecraft's class_2374 (Position): only what the mod uses. */
public interface class_2374 {
}
