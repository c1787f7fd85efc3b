package net.minecraft;

/** Stand-in for Minecraft's class_11902 (ClientPlayerLikeState): only what the mod uses. */
public class class_11902 {
    public float method_74204(float a) { return 0; }
    public float method_74205(float a) { return 0; }
}
