// Stand-in for Minecraft's class_342 (TextFieldWidget): only what the mod uses.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
  public class_342(class_327 a, int b, int c, int d, int e, class_2561 f) {}
  public String method_1882() { return null; }
  public int method_1881() { return 0; }
  public void method_1852(String a) {}
  public void method_1863(Consumer<String> a) {}
  public void method_1875(int a) {}
  public void method_1880(int a) {}
  public void method_47404(class_2561 a) {}
}
