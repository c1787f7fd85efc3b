// Stand-in for Minecraft's class_11908 (KeyInput): only what the mod uses.
package net.minecraft;

public record class_11908(int comp_4795) {
  public boolean method_74231() { return false; }
}
