// Stand-in for Minecraft's class_5250 (MutableText): only what the mod uses.
package net.minecraft;

public class class_5250 implements class_2561 {
  public class_5250 method_10852(class_2561 a) { return null; }
  public class_5250 method_27692(class_124 a) { return null; }
  public class_5250 method_27693(String a) { return null; }
}
