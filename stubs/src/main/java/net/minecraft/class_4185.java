// Stand-in for Minecraft's class_4185 (ButtonWidget): only what the mod uses.
package net.minecraft;

public class class_4185 extends class_339 {
  public static class_4185.class_7840 method_46430(class_2561 a, class_4185.class_4241 b) { return null; }
  public interface class_4241 {
    void onPress(class_4185 a);
  }
  public static class class_7840 {
    public class_4185 method_46431() { return null; }
    public class_4185.class_7840 method_46434(int a, int b, int c, int d) { return null; }
  }
}
