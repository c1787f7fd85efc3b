// Stand-in for Minecraft's class_9323 (ComponentMap): only what the mod uses.
package net.minecraft;

public interface class_9323 {
  default boolean method_57832(class_9331<?> a) { return false; }
}
