package net.minecraft;

/** Stand-in for Minecraft's class_1937 (World): an empty world; a ray meets nothing, it does not rain. */
public abstract class class_1937 {
    public boolean method_8311(class_2338 pos) { return true; }
    public boolean method_8419() { return false; }
    public class_2680 method_8320(class_2338 pos) { return new class_2680(); }
    public class_3965 method_17742(class_3959 context) { return new class_3965(); }
}
