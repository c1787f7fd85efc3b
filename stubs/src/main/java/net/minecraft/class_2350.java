package net.minecraft;

/** Stand-in for Minecraft's class_2350 (Direction): only what the mod uses. */
public enum class_2350 {
    ;
    public float method_10144() { return 0; }
    public int method_10148() { return 0; }
    public int method_10165() { return 0; }
    public static class_2350 method_10150(float a) { return null; }
}
