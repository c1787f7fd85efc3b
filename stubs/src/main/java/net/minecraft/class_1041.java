package net.minecraft;

/** Stand-in for Minecraft's class_1041 (Window): a fixed 854 x 480 window at GUI scale 1; no GLFW window. */
public class class_1041 {
    public int method_4480() { return 854; }
    public int method_4507() { return 480; }
    public int method_4486() { return 854; }
    public int method_4489() { return 854; }
    public int method_4502() { return 480; }
    public int method_4506() { return 480; }
}
