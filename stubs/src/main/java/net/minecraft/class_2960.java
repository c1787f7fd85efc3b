// Stand-in for Minecraft's class_2960 (Identifier): only what the mod uses.
package net.minecraft;

public final class class_2960 {
  public static class_2960 method_60655(String a, String b) { return null; }
  public static class_2960 method_60656(String a) { return null; }
}
