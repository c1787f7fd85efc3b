// Stand-in for Minecraft's RenderSystem: only what the mod uses.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4fStack;
import net.minecraft.class_10366;
import net.minecraft.class_12136;

public class RenderSystem {
  public static Matrix4fStack getModelViewStack() { return null; }
  public static class_12136 getSamplerCache() { return null; }
  public static GpuBufferSlice getProjectionMatrixBuffer() { return null; }
  public static GpuDevice getDevice() { return null; }
  public static void setProjectionMatrix(GpuBufferSlice a, class_10366 b) {}
}
