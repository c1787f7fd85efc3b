// Stand-in for Minecraft's class_4265 (ElementListWidget): only what the mod uses.
package net.minecraft;

import java.util.List;

public abstract class class_4265<E extends class_4265.class_4266<E>> extends class_350<E> {
  public class_4265(class_310 a, int b, int c, int d, int e) {}
  public static abstract class class_4266<E extends class_4265.class_4266<E>> extends class_350.class_351<E> {
    public class_4266() {}
    public abstract List<? extends class_364> method_25396();
    public abstract List<? extends class_6379> method_37025();
  }
}
