package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's class_11788 (BatchingRenderCommandQueue): only what the mod uses. */
public class class_11788 {
    public List<?> method_73522() { return List.of(); }
}
