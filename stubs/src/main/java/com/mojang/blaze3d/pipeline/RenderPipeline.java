package com.mojang.blaze3d.pipeline;

/** Stand-in for Minecraft's RenderPipeline: only what the mod uses. */
public class RenderPipeline {
}
