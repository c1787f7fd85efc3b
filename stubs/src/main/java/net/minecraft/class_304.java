package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's class_304 (KeyBinding): counts the presses of its key; wasPressed takes one. */
public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.code = code;
        ALL.add(this);
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Host side: a press of the key with this GLFW code. */
    public static void onKeyPressed(int code) { ALL.forEach(b -> b.timesPressed += b.code == code ? 1 : 0); }

    public record class_11900() {
        public static final class_11900 field_62556 = new class_11900();
    }
}
