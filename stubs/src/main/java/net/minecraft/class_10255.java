package net.minecraft;

/** Stand-in for Minecraft's class_10255 (AbstractBoatEntity): only what the mod uses. */
public abstract class class_10255 extends class_1297 {
    public boolean method_64491(int a) { return false; }
}
