// Stand-in for Minecraft's class_315 (GameOptions): only what the mod uses.
package net.minecraft;

public class class_315 {
  public boolean field_1842;
  public class_5498 method_31044() { return null; }
  public class_7172<Boolean> method_42448() { return null; }
  public class_7172<Double> method_48974() { return null; }
  public class_7172<class_4061> method_42565() { return null; }
  public void method_31043(class_5498 a) {}
}
