package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4fStack;
import net.minecraft.class_10366;
import net.minecraft.class_12136;

/** Stand-in for Minecraft's blaze3d RenderSystem: no rendering; the model-view stack and the sampler cache exist. */
public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final class_12136 SAMPLERS = new class_12136();

    private RenderSystem() {}

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static class_12136 getSamplerCache() { return SAMPLERS; }
    /**
     * Returns null, and setProjectionMatrix stores nothing, whereas Minecraft's returns the slice
     * that setProjectionMatrix last set.
     */
    public static GpuBufferSlice getProjectionMatrixBuffer() { return null; }
    public static GpuDevice getDevice() { return null; }
    public static void setProjectionMatrix(GpuBufferSlice buffer, class_10366 type) {}
}
