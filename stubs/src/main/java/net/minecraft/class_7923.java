// Stand-in for Minecraft's class_7923 (Registries): only what the mod uses.
package net.minecraft;

public class class_7923 {
  public static class_7922<class_1299<?>> field_41177;
  public static class_7922<class_1792> field_41178;
}
