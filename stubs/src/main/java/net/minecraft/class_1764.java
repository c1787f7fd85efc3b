package net.minecraft;

/** Stand-in for Minecraft's class_1764 (CrossbowItem): only what the mod uses. */
public class class_1764 extends class_1792 {
    /**
     * Always false; Minecraft returns true when the crossbow stack holds charged projectiles.
     */
    public static boolean method_7781(class_1799 a) { return false; }
}
