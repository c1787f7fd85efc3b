package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's class_350 (EntryListWidget): keeps its entries and the selected one; renders each entry on its row. */
public abstract class class_350<E extends class_350.class_351<E>> extends class_339 {
    private final List<E> entries = new ArrayList<>();
    private final int itemHeight;
    private E selected;
    public boolean field_22744 = true;

    protected class_350(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43473());
        this.itemHeight = itemHeight;
    }

    /** Host side: the entries, in order. */
    public List<E> entries() { return entries; }
    public E method_25334() { return selected; }
    /**
     * Always null in this stub, unlike Minecraft, which gives the entry under the mouse.
     */
    public E method_25336() { return null; }
    public class_364 method_25399() { return method_25336(); }
    public int method_25321(E entry) { entries.add(entry); return entries.size() - 1; }
    public int method_25322() { return 220; }
    @SuppressWarnings("unchecked")
    public void method_25313(class_351 entry) { selected = (E) entry; }
    public void method_25339() { entries.clear(); selected = null; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < entries.size(); i++) {
            E entry = entries.get(i);
            entry.x = method_46426() + (field_22758 - method_25322()) / 2;
            entry.y = method_46427() + i * itemHeight;
            // Entries are drawn with hovered false and no scroll offset, unlike Minecraft's list.
            entry.method_25343(context, mouseX, mouseY, false, delta);
        }
    }

    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        int x, y;

        public abstract void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float delta);
        public int method_46426() { return x; }
        public int method_46427() { return y; }
        public int method_73382() { return y; }
    }
}
