// Stand-in for Minecraft's class_11658 (WorldRenderState): only what the mod uses.
package net.minecraft;

public class class_11658 {
  public class_12075 field_63082;
}
