package net.minecraft;

/** Stand-in for Minecraft's class_10444 (ItemRenderState): only what the mod uses. */
public class class_10444 {
    public enum class_10445 {
    }
    public static class class_10446 {
    }
}
