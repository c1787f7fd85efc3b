package net.minecraft;

/** Stand-in for Minecraft's class_1799 (ItemStack): empty, or holding the item the host gave it. */
public final class class_1799 {
    private final class_1792 item;

    public class_1799() { this(null); }
    /** Host side: a stack of one item. */
    public class_1799(class_1792 item) { this.item = item; }

    public <T> T method_58694(class_9331<? extends T> type) { return null; }
    public boolean method_31574(class_1792 item) { return this.item != null && this.item == item; }
    public boolean method_7960() { return item == null; }
    public class_1792 method_7909() { return item; }
    public class_1839 method_7976() { return null; }
}
