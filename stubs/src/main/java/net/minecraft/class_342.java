package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's class_342 (TextFieldWidget): keeps its text (up to the max length) and tells its listener of changes. */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> listener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) { super(x, y, width, height, message); }

    public String method_1882() { return text; }
    public int method_1881() { return text.length(); }
    public void method_1863(Consumer<String> listener) { this.listener = listener; }
    public void method_1875(int index) {}
    public void method_1880(int maxLength) { this.maxLength = maxLength; }
    public void method_47404(class_2561 placeholder) {}

    public void method_1852(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (listener != null) listener.accept(text);
    }
}
