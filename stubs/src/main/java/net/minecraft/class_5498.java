package net.minecraft;

/** Stand-in for Minecraft's class_5498 (Perspective): first person and the constant the mod names (third person, back). */
public enum class_5498 {
    field_26664,
    field_26665;

    public boolean method_31034() { return this == field_26664; }
}
