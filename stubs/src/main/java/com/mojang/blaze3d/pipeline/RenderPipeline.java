// Stand-in for Minecraft's RenderPipeline: only what the mod uses.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
