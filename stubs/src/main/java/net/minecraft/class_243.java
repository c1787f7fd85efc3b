// Stand-in for Minecraft's class_243 (Vec3d): only what the mod uses.
package net.minecraft;

public class class_243 implements class_2374 {
  public class_243(double a, double b, double c) {}
  public double field_1350;
  public double field_1351;
  public double field_1352;
  public static class_243 field_1353;
  public class_243 method_1019(class_243 a) { return null; }
  public class_243 method_1020(class_243 a) { return null; }
  public class_243 method_1021(double a) { return null; }
  public class_243 method_1029() { return null; }
  public class_243 method_1031(double a, double b, double c) { return null; }
  public class_243 method_61890() { return null; }
  public double method_1025(class_243 a) { return 0; }
  public double method_1026(class_243 a) { return 0; }
  public double method_1027() { return 0; }
  public double method_1033() { return 0; }
  public double method_37268() { return 0; }
  public static class_243 method_1030(float a, float b) { return null; }
}
