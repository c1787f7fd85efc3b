// Stand-in for Minecraft's class_1043 (NativeImageBackedTexture): only what the mod uses.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
  public class_1043(Supplier<String> a, class_1011 b) {}
  public class_1043(Supplier<String> a, int b, int c, boolean d) {}
  public class_1011 method_4525() { return null; }
  public void method_4524() {}
}
