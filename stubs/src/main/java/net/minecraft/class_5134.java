package net.minecraft;

/** Stand-in for Minecraft's class_5134 (EntityAttributes): only what the mod uses. */
public class class_5134 {
    public static final class_6880<class_1320> field_23719 = new class_6880<>() {};
    public static final class_6880<class_1320> field_59674 = new class_6880<>() {};
}
