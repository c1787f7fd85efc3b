package net.minecraft;

/** Stand-in for Minecraft's class_742 (AbstractClientPlayerEntity): only what the mod uses. */
public abstract class class_742 extends class_1657 {
    private final class_11902 state = new class_11902();

    public class_11902 method_74192() { return state; }
}
