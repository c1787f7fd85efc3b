package net.minecraft;

/** Stand-in for Minecraft's class_6379 (Selectable): only what the mod uses. */
public interface class_6379 {
}
