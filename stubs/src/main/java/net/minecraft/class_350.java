// Stand-in for Minecraft's class_350 (EntryListWidget): only what the mod uses.
package net.minecraft;

public abstract class class_350<E extends class_350.class_351<E>> extends class_339 {
  public boolean field_22744;
  public E method_25334() { return null; }
  public E method_25336() { return null; }
  public class_364 method_25399() { return null; }
  public int method_25321(E a) { return 0; }
  public int method_25322() { return 0; }
  public void method_25313(class_350.class_351 a) {}
  public void method_25339() {}
  public static abstract class class_351<E extends class_350.class_351<E>> implements class_364 {
    public abstract void method_25343(class_332 a, int b, int c, boolean d, float e);
    public int method_73382() { return 0; }
    public int method_46426() { return 0; }
    public int method_46427() { return 0; }
  }
}
