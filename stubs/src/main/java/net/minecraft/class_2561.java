// Stand-in for Minecraft's class_2561 (Text): only what the mod uses.
package net.minecraft;

public interface class_2561 extends class_5348 {
  default String getString() { return null; }
  default class_5250 method_27661() { return null; }
  static class_5250 method_43470(String a) { return null; }
  static class_5250 method_43471(String a) { return null; }
  static class_5250 method_43473() { return null; }
}
