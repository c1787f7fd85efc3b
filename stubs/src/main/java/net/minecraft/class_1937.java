// Stand-in for Minecraft's class_1937 (World): only what the mod uses.
package net.minecraft;

public abstract class class_1937 {
  public boolean method_8311(class_2338 a) { return false; }
  public boolean method_8419() { return false; }
  public class_2680 method_8320(class_2338 a) { return null; }
  public class_3965 method_17742(class_3959 a) { return null; }
}
