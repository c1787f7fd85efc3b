// Stand-in for Minecraft's class_4280 (AlwaysSelectedEntryListWidget): only what the mod uses.
package net.minecraft;

public abstract class class_4280<E extends class_4280.class_4281<E>> extends class_350<E> {
  public class_4280(class_310 a, int b, int c, int d, int e) {}
  public static abstract class class_4281<E extends class_4280.class_4281<E>> extends class_350.class_351<E> {
    public class_4281() {}
    public abstract class_2561 method_37006();
  }
}
