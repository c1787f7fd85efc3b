package net.minecraft;

/** Stand-in for Minecraft's class_2561 (Text): literal and translatable texts, read back as plain strings. */
public interface class_2561 extends class_5348 {
    class_5250 method_27661();

    static class_5250 method_43470(String text) { return new class_5250(() -> text); }
    static class_5250 method_43471(String key) { return new class_5250(() -> class_1074.method_4662(key)); }
    static class_5250 method_43473() { return method_43470(""); }
}
