// Stand-in for Minecraft's class_10799 (RenderPipelines): only what the mod uses.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_10799 {
  public static RenderPipeline field_56883;
  public static RenderPipeline field_56890;
}
