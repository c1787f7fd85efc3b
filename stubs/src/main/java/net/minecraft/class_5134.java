// Stand-in for Minecraft's class_5134 (EntityAttributes): only what the mod uses.
package net.minecraft;

public class class_5134 {
  public static class_6880<class_1320> field_23719;
  public static class_6880<class_1320> field_59674;
}
