package net.minecraft;

/** Stand-in for Minecraft's class_1044 (AbstractTexture): only what the mod uses. */
public abstract class class_1044 {
    public class_12137 field_63613;
    public void close() {}
}
