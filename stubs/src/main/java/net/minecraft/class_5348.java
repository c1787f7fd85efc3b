package net.minecraft;

/** Stand-in for Minecraft's class_5348 (StringVisitable): its plain string. */
public interface class_5348 {
    String getString();
}
