// Stand-in for Minecraft's class_2338 (BlockPos): only what the mod uses.
package net.minecraft;

public class class_2338 {
  public class_2338 method_10074() { return null; }
  public static class_2338 method_49638(class_2374 a) { return null; }
}
