package net.minecraft;

/** Stand-in for Minecraft's class_481 (CreativeInventoryScreen): only what the mod uses. */
public class class_481 extends class_437 {
    class_481(class_2561 title) { super(title); }
}
