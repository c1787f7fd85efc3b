package net.minecraft;

/** Stand-in for Minecraft's class_339 (ClickableWidget): position, size, message; rendering writes the message into the draw context. */
public abstract class class_339 implements class_364, class_6379 {
    private int x, y;
    private final int height;
    private class_2561 message;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    public int field_22758;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.field_22758 = width; this.height = height; this.message = message;
    }

    public int method_25368() { return field_22758; }
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public void method_25355(class_2561 message) { this.message = message; }
    /** Host side: the widget's label. */
    public class_2561 message() { return message; }
    public void method_48229(int x, int y) { this.x = x; this.y = y; }
    public boolean method_25405(double mouseX, double mouseY) { return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + height; }

    /**
     * Only writes the message here, with a null font; Minecraft's updates the hover state and
     * calls the subclass's own widget rendering.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764 && message != null) context.method_27535(null, message, x, y, -1);
    }
}
