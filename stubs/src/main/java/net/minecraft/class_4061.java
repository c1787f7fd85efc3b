// Stand-in for Minecraft's class_4061 (AttackIndicator): only what the mod uses.
package net.minecraft;

public enum class_4061 {
  field_18152;
}
