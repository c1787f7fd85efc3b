package net.minecraft;

/** Stand-in for Minecraft's class_7923 (Registries): only what the mod uses; an item's id is the one the host gave it. */
public class class_7923 {
    public static final class_7922<class_1299<?>> field_41177 = new class_7922<>() {};
    public static final class_7922<class_1792> field_41178 = new class_7922<>() {
        @Override public class_2960 method_10221(class_1792 item) { return item != null ? item.hostId : null; }
    };
}
