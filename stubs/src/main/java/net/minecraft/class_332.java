package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's class_332 (DrawContext): draws nothing, keeps the strings, textures and fill colours drawn so a screen's text and images can be read. */
public class class_332 {
    /** Host side: every string drawn, in order. */
    public final List<String> strings = new ArrayList<>();
    /** Host side: every texture drawn (method_25302), in order. */
    public final List<class_2960> textures = new ArrayList<>();
    /** Host side: the colour of every rectangle filled (method_25294), in order. */
    public final List<Integer> fills = new ArrayList<>();

    public int method_51421() { return class_310.method_1551().method_22683().method_4486(); }
    public int method_51443() { return class_310.method_1551().method_22683().method_4502(); }
    public void method_25294(int x1, int y1, int x2, int y2, int color) { fills.add(color); }
    public void method_25300(class_327 font, String text, int x, int y, int color) { strings.add(text); }
    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) { textures.add(texture); }
    public void method_25303(class_327 font, String text, int x, int y, int color) { strings.add(text); }
    public void method_27534(class_327 font, class_2561 text, int x, int y, int color) { strings.add(text.getString()); }
    public void method_27535(class_327 font, class_2561 text, int x, int y, int color) { strings.add(text.getString()); }
    public void method_35720(class_327 font, class_5481 text, int x, int y, int color) { strings.add(text.toString()); }
    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) { strings.add(text); }
    public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {}
    public void method_52707(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, int color) {}
    public void method_70846(RenderPipeline pipeline, class_2960 sprite, int textureWidth, int textureHeight, int u, int v, int x, int y, int width, int height) {}
    public void method_71048() {}
}
