package net.minecraft;

/** Stand-in for Minecraft's class_3532 (MathHelper): only what the mod uses. */
public final class class_3532 {
    private class_3532() {}

    public static double method_16436(float delta, double start, double end) { return start + delta * (end - start); }
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }
    public static float method_17821(float delta, float start, float end) { return start + delta * (((end - start) % 360 + 540) % 360 - 180); }
    public static float method_15355(float value) { return (float) Math.sqrt(value); }
    /**
     * This uses exact Math.cos, while Minecraft reads a lookup table, so results can differ
     * slightly.
     */
    public static float method_15362(float value) { return (float) Math.cos(value); }
    public static float method_15374(float value) { return (float) Math.sin(value); }
    public static float method_15363(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static int method_15375(float value) { return (int) Math.floor(value); }
}
