package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Stand-in for Minecraft's class_10799 (RenderPipelines): only what the mod uses. */
public class class_10799 {
    public static final RenderPipeline field_56883 = new RenderPipeline();
    public static final RenderPipeline field_56890 = new RenderPipeline();
}
