// Stand-in for Minecraft's class_239 (HitResult): only what the mod uses.
package net.minecraft;

public abstract class class_239 {
  public class_239.class_240 method_17783() { return null; }
  public class_243 method_17784() { return null; }
  public enum class_240 {
    field_1332, field_1333;
  }
}
