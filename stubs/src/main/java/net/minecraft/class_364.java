// Stand-in for Minecraft's class_364 (Element): only what the mod uses.
package net.minecraft;

public interface class_364 {
  default boolean method_25370() { return false; }
  default boolean method_25405(double a, double b) { return false; }
  default boolean method_25401(double a, double b, double c, double d) { return false; }
  default boolean method_25402(class_11909 a, boolean b) { return false; }
  default boolean method_25403(class_11909 a, double b, double c) { return false; }
  default boolean method_25404(class_11908 a) { return false; }
  default boolean method_25406(class_11909 a) { return false; }
}
