// Stand-in for Minecraft's class_10515 (SpecialModelRenderer): only what the mod uses.
package net.minecraft;

public interface class_10515<T> {
}
