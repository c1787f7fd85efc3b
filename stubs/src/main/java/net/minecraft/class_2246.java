// Stand-in for Minecraft's class_2246 (Blocks): only what the mod uses.
package net.minecraft;

public class class_2246 {
  public static class_2248 field_10102;
  public static class_2248 field_10194;
  public static class_2248 field_10219;
  public static class_2248 field_10253;
  public static class_2248 field_10255;
  public static class_2248 field_10534;
  public static class_2248 field_10566;
}
