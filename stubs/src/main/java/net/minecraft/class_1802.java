// Stand-in for Minecraft's class_1802 (Items): only what the mod uses.
package net.minecraft;

public class class_1802 {
  public static class_1792 field_8833;
}
