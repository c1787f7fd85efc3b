// Stand-in for Minecraft's class_5244 (ScreenTexts): only what the mod uses.
package net.minecraft;

public class class_5244 {
  public static class_2561 field_24339;
}
