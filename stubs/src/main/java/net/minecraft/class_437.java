// Stand-in for Minecraft's class_437 (Screen): only what the mod uses.
package net.minecraft;

public abstract class class_437 implements class_364 {
  public class_437(class_2561 a) {}
  public class_2561 field_22785;
  public class_310 field_22787;
  public class_327 field_22793;
  public int field_22789;
  public int field_22790;
  public static class_2960 field_49511;
  public <T extends class_364> T method_37063(T a) { return null; }
  public boolean method_25421() { return false; }
  protected void method_25426() {}
  public static void method_57737(class_332 a, class_2960 b, int c, int d, float e, float f, int g, int h) {}
  public void method_25394(class_332 a, int b, int c, float d) {}
  public void method_25419() {}
  public void method_25420(class_332 a, int b, int c, float d) {}
  public void method_41843() {}
  public class_364 method_25399() { return null; }
}
