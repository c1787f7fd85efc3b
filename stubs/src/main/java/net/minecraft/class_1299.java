// Stand-in for Minecraft's class_1299 (EntityType): only what the mod uses.
package net.minecraft;

public class class_1299<T> {
}
