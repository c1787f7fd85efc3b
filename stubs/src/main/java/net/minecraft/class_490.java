package net.minecraft;

/** Stand-in for Minecraft's class_490 (InventoryScreen): only what the mod uses. */
public class class_490 extends class_437 {
    class_490(class_2561 title) { super(title); }
    /** The player's inventory, as the inventory key opens it. */
    public class_490(class_1657 player) { this(class_2561.method_43470("Inventory")); }
    public static void method_2486(class_332 a, int b, int c, int d, int e, int f, float g, float h, float i, class_1309 j) {}
}
