// Stand-in for Minecraft's class_4050 (EntityPose): only what the mod uses.
package net.minecraft;

public enum class_4050 {
  field_18078;
}
