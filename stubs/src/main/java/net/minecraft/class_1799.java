package net.minecraft;

/** Stand-in for Minecraft's class_1799 (ItemStack): always the empty stack; no items exist here. */
public final class class_1799 {
    public <T> T method_58694(class_9331<? extends T> type) { return null; }
    public boolean method_31574(class_1792 item) { return false; }
    public boolean method_7960() { return true; }
    public class_1792 method_7909() { return null; }
    public class_1839 method_7976() { return null; }
}
