package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's class_918 (ItemRenderer): only what the mod uses. */
public class class_918 {
    public static void method_62476(class_811 a, class_4587 b, class_4597 c, int d, int e, int[] f, List<class_777> g, class_1921 h, class_10444.class_10445 i) {}
}
