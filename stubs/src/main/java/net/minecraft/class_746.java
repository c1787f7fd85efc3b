package net.minecraft;

/** Stand-in for Minecraft's class_746 (ClientPlayerEntity): only what the mod uses. */
public class class_746 extends class_742 {
    public class_744 field_3913 = new class_744();
}
