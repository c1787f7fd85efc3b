package net.minecraft;

/** Stand-in for Minecraft's class_898 (EntityRenderDispatcher): only what the mod uses. */
public class class_898 {
    /**
     * Always null, unlike Minecraft.
     */
    public class_1007 method_74405(class_742 a) { return null; }
}
