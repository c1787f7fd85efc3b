// Stand-in for Minecraft's class_6379 (Selectable): only what the mod uses.
package net.minecraft;

public interface class_6379 {
}
