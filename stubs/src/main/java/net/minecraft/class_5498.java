package net.minecraft;

/** Stand-in for Minecraft's class_5498 (Perspective): only the constant the mod names. */
public enum class_5498 {
    field_26665;

    public boolean method_31034() { return false; }
}
