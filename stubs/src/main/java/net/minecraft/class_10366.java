// Stand-in for Minecraft's class_10366 (ProjectionType): only what the mod uses.
package net.minecraft;

public enum class_10366 {
  field_54954;
}
