package net.minecraft;

/** Stand-in for Minecraft's class_11659 (OrderedRenderCommandQueue): only what the mod uses. */
public interface class_11659 extends class_11785 {
    class_11785 method_73529(int a);
}
