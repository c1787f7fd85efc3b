package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's class_11785 (RenderCommandQueue): only what the mod uses. */
public interface class_11785 {
    void method_73480(class_4587 a, class_811 b, int c, int d, int e, int[] f, List<class_777> g, class_1921 h, class_10444.class_10445 i);
}
