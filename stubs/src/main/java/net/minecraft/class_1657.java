// Stand-in for Minecraft's class_1657 (PlayerEntity): only what the mod uses.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
  public class_1656 method_31549() { return null; }
  public float method_7261(float a) { return 0; }
  public void method_7353(class_2561 a, boolean b) {}
}
