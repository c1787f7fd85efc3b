// Stand-in for Minecraft's class_2374 (Position): only what the mod uses.
package net.minecraft;

public interface class_2374 {
}
