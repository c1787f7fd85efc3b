package net.minecraft;

import java.io.InputStream;

/** Stand-in for Minecraft's class_3298 (Resource): only what the mod uses. */
public class class_3298 {
    public InputStream method_14482() { return null; }
}
