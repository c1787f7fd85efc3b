package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's class_4184 (Camera): follows the client's camera entity; no rotation. */
public class class_4184 {
    public class_1297 method_19331() { return class_310.method_1551().method_1560(); }
    public class_243 method_71156() { class_1297 e = method_19331(); return e == null ? class_243.field_1353 : e.method_73189(); }
    public float method_55437() { return 1; }
    public Quaternionf method_23767() { return new Quaternionf(); }
}
