package net.minecraft;

/** Stand-in for Minecraft's class_11684 (RenderDispatcher): only what the mod uses. */
public class class_11684 {
    public void method_73002() {}
}
