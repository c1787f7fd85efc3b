package net.minecraft;

/** Stand-in for Minecraft's class_10442 (ItemModelManager): only what the mod uses; fills nothing. */
public class class_10442 {
    public void method_65596(class_10444 a, class_1799 b, class_811 c, class_1937 d, class_11566 e, int f) {}
}
