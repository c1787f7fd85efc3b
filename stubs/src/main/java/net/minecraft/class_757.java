package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's class_757 (GameRenderer): holds the camera; renders nothing. */
public class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() { return camera; }
    public class_11684 method_72911() { return new class_11684(); }
    public class_243 method_70778(class_243 pos) { return pos; }
    /**
     * This returns null, while Minecraft returns its lightmap manager.
     */
    public class_765 method_22974() { return null; }
    public float method_32796() { return 256; }
    public Matrix4f method_22973(float fov) { return new Matrix4f(); }
}
