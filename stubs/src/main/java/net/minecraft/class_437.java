package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's class_437 (Screen): keeps the widgets it adds, renders them into the draw context, passes clicks and keys on. */
public abstract class class_437 implements class_364 {
    public static final class_2960 field_49511 = class_2960.method_60656("textures/gui/menu_background.png");
    private final List<class_364> widgets = new ArrayList<>();
    public class_2561 field_22785;
    public class_310 field_22787;
    public class_327 field_22793;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) { field_22785 = title; }

    public <T extends class_364> T method_37063(T widget) { widgets.add(widget); return widget; }
    /** Host side: the widgets the screen added (Screen.children()). */
    public List<? extends class_364> method_25396() { return widgets; }
    public class_364 method_25399() { return null; }
    public boolean method_25421() { return true; }
    protected void method_25426() {}
    public static void method_57737(class_332 context, class_2960 texture, int x, int y, float u, float v, int width, int height) {}
    /**
     * This draws nothing, unlike Minecraft, which paints the menu background.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    public void method_25419() { field_22787.method_1507(null); }
    public void method_41843() { widgets.clear(); method_25426(); }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 w : widgets) if (w instanceof class_339 widget) widget.method_25394(context, mouseX, mouseY, delta);
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 w : widgets) if (w.method_25402(click, doubled)) return true;
        return false;
    }

    /**
     * This closes without asking method_25421 and skips Tab focus moves, unlike Minecraft.
     */
    public boolean method_25404(class_11908 input) {
        if (!input.method_74231()) return false;
        method_25419();
        return true;
    }
}
