// Stand-in for Minecraft's class_9779 (RenderTickCounter): only what the mod uses.
package net.minecraft;

public interface class_9779 {
  default float method_60637(boolean a) { return 0; }
}
