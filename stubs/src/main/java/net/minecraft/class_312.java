package net.minecraft;

/** Stand-in for Minecraft's class_312 (Mouse): only what the mod uses; the cursor sits where the host puts it. */
public class class_312 {
    /** Host side: the cursor position in window pixels. */
    public double x, y;

    public double method_1603() { return x; }
    public double method_1604() { return y; }
    public void method_1612() {}
}
