// Stand-in for Minecraft's class_1074 (I18n): only what the mod uses.
package net.minecraft;

public class class_1074 {
  public static String method_4662(String a, Object... b) { return null; }
}
