// Stand-in for Minecraft's class_3532 (MathHelper): only what the mod uses.
package net.minecraft;

public class class_3532 {
  public static double method_16436(float a, double b, double c) { return 0; }
  public static float method_15355(float a) { return 0; }
  public static float method_15362(float a) { return 0; }
  public static float method_15363(float a, float b, float c) { return 0; }
  public static float method_15374(float a) { return 0; }
  public static float method_16439(float a, float b, float c) { return 0; }
  public static float method_17821(float a, float b, float c) { return 0; }
  public static int method_15375(float a) { return 0; }
}
