package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's class_12075 (CameraRenderState): only what the mod uses. */
public class class_12075 {
    public Quaternionf field_63081;
    public class_2338 field_63077;
    public class_243 field_63078;
    public class_243 field_63080;
}
