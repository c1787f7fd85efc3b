package net.minecraft;

/** Stand-in for Minecraft's class_1656 (PlayerAbilities): only what the mod uses. */
public class class_1656 {
    public boolean field_7479;
}
