package net.minecraft;

/** Stand-in for Minecraft's class_11908 (KeyInput): the GLFW key code. */
public record class_11908(int comp_4795) {
    public boolean method_74231() { return comp_4795 == 256; }
}
