// Stand-in for Minecraft's class_304 (KeyBinding): only what the mod uses.
package net.minecraft;

public class class_304 {
  public class_304(String a, class_3675.class_307 b, int c, class_304.class_11900 d) {}
  public boolean method_1436() { return false; }
  public record class_11900() {
    public static class_304.class_11900 field_62556;
  }
}
