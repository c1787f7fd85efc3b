// Stand-in for Minecraft's class_5498 (Perspective): only what the mod uses.
package net.minecraft;

public enum class_5498 {
  field_26665;
  public boolean method_31034() { return false; }
}
