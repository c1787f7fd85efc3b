// Stand-in for Minecraft's class_757 (GameRenderer): only what the mod uses.
package net.minecraft;

import org.joml.Matrix4f;

public class class_757 {
  public class_11684 method_72911() { return null; }
  public class_243 method_70778(class_243 a) { return null; }
  public class_4184 method_19418() { return null; }
  public class_765 method_22974() { return null; }
  public float method_32796() { return 0; }
  public Matrix4f method_22973(float a) { return null; }
}
