package net.minecraft;

/** Stand-in for Minecraft's class_4185 (ButtonWidget): a click inside an active button runs its press action. */
public class class_4185 extends class_339 {
    private final class_4241 onPress;

    class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only the active flag and the bounds are checked here, not visibility or which mouse
        // button, and no click sound plays, unlike Minecraft.
        if (!field_22763 || !method_25405(click.comp_4798(), click.comp_4799())) return false;
        onPress.onPress(this);
        return true;
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) { this.message = message; this.onPress = onPress; }

        public class_7840 method_46434(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, onPress); }
    }
}
