// Stand-in for Minecraft's class_339 (ClickableWidget): only what the mod uses.
package net.minecraft;

public abstract class class_339 implements class_364, class_6379 {
  public boolean field_22763;
  public boolean field_22764;
  public int field_22758;
  public int method_25368() { return 0; }
  public int method_46426() { return 0; }
  public int method_46427() { return 0; }
  public void method_25355(class_2561 a) {}
  public void method_25394(class_332 a, int b, int c, float d) {}
  public void method_48229(int a, int b) {}
}
