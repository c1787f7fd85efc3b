// Stand-in for Minecraft's class_4587 (MatrixStack): only what the mod uses.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
  public class_4587() {}
  public class_4587.class_4665 method_23760() { return null; }
  public void method_22903() {}
  public void method_22907(Quaternionf a) {}
  public void method_22909() {}
  public void method_46416(float a, float b, float c) {}
  public static final class class_4665 {
    public Matrix4f method_23761() { return null; }
  }
}
