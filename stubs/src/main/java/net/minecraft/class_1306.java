// Stand-in for Minecraft's class_1306 (Arm): only what the mod uses.
package net.minecraft;

public enum class_1306 {
  field_6182, field_6183;
}
