package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

/** Stand-in for Minecraft's class_11286 (PerspectiveProjectionMatrixBuffer): only what the mod uses. */
public class class_11286 {
    public GpuBufferSlice method_71123(Matrix4f a) { return null; }
}
