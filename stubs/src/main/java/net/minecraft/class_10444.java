package net.minecraft;

/** Stand-in for Minecraft's class_10444 (ItemRenderState): only what the mod uses. */
public class class_10444 {
    public void method_65604(class_4587 a, class_11659 b, int c, int d, int e) {}
    public enum class_10445 {
    }
    public static class class_10446 {
    }
}
