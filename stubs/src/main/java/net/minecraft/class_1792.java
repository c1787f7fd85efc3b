// Stand-in for Minecraft's class_1792 (Item): only what the mod uses.
package net.minecraft;

public class class_1792 {
  public class_9323 method_57347() { return null; }
}
