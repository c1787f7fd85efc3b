package net.minecraft;

/** Stand-in for Minecraft's class_4061 (AttackIndicator): only what the mod uses. */
public enum class_4061 {
    field_18152;
}
