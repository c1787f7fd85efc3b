package net.minecraft;

/** Stand-in for Minecraft's class_239 (HitResult): a miss unless a host overrides it. */
public abstract class class_239 {
    public class_240 method_17783() { return class_240.field_1333; }
    public class_243 method_17784() { return class_243.field_1353; }

    public enum class_240 {
        field_1332, field_1333;
    }
}
