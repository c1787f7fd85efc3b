package net.minecraft;

/** Stand-in for Minecraft's class_7922 (DefaultedRegistry): only what the mod uses. */
public interface class_7922<T> {
    default class_2960 method_10221(T a) { return null; }
}
