package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;

/** Stand-in for Minecraft's class_10865 (GlBackend): only what the mod uses. */
public class class_10865 implements GpuDevice {
    public class_10874 method_68401() { return null; }
}
