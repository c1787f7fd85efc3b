package net.minecraft;

/** Stand-in for Minecraft's class_315 (GameOptions): keeps the perspective and the HUD flag; options hold their defaults. */
public class class_315 {
    private class_5498 perspective = class_5498.field_26665;
    public boolean field_1842;

    public class_5498 method_31044() { return perspective; }
    public void method_31043(class_5498 perspective) { this.perspective = perspective; }
    public class_7172<Boolean> method_42448() { return new class_7172<>(true); }
    public class_7172<Double> method_48974() { return new class_7172<>(1.0); }
    public class_7172<class_4061> method_42565() { return new class_7172<>(class_4061.field_18152); }
}
