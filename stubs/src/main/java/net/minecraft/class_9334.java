package net.minecraft;

/** Stand-in for Minecraft's class_9334 (DataComponentTypes): only what the mod uses. */
public class class_9334 {
    public static final class_9331<?> field_50077 = new class_9331<Object>() {};
    public static final class_9331<class_10192> field_54196 = new class_9331<>() {};
}
