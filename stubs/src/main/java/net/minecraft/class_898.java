// Stand-in for Minecraft's class_898 (EntityRenderDispatcher): only what the mod uses.
package net.minecraft;

public class class_898 {
  public class_1007 method_74405(class_742 a) { return null; }
}
