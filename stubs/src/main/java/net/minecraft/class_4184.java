// Stand-in for Minecraft's class_4184 (Camera): only what the mod uses.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
  public class_1297 method_19331() { return null; }
  public class_243 method_71156() { return null; }
  public float method_55437() { return 0; }
  public Quaternionf method_23767() { return null; }
}
