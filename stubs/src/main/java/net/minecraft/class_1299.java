package net.minecraft;

/** Stand-in for Minecraft's class_1299 (EntityType): only what the mod uses. */
public class class_1299<T> {
}
