package net.minecraft;

/** Stand-in for Minecraft's class_1792 (Item): only what the mod uses. */
public class class_1792 {
    /** Host side: the id the item registry answers for this item. */
    public class_2960 hostId;

    public class_9323 method_57347() { return new class_9323() {}; }
}
