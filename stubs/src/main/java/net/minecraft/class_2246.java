package net.minecraft;

/** Stand-in for Minecraft's class_2246 (Blocks): only what the mod uses. */
public class class_2246 {
    /**
     * Each is a bare new block, told apart only by identity.
     */
    public static final class_2248 field_10102 = new class_2248();
    public static final class_2248 field_10194 = new class_2248();
    public static final class_2248 field_10219 = new class_2248();
    public static final class_2248 field_10253 = new class_2248();
    public static final class_2248 field_10255 = new class_2248();
    public static final class_2248 field_10534 = new class_2248();
    public static final class_2248 field_10566 = new class_2248();
}
