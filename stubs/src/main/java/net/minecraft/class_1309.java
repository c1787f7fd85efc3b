package net.minecraft;

/** Stand-in for Minecraft's class_1309 (LivingEntity): no game logic; a host overrides what it wants to change. */
public abstract class class_1309 extends class_1297 implements class_11566 {
    public boolean field_6252;
    public class_1268 field_6266;
    public float field_6220, field_6283;
    public int field_6213, field_6235, field_6254;

    public boolean method_29504() { return false; }
    public boolean method_6101() { return false; }
    public boolean method_6113() { return false; }
    public boolean method_6115() { return false; }
    public boolean method_6128() { return false; }
    public class_1268 method_6058() { return null; }
    public class_1306 method_6068() { return class_1306.field_6183; }
    /**
     * These give a new empty stack on each call, where the game returns the stack actually held,
     * in use or in that slot.
     */
    public class_1799 method_6030() { return new class_1799(); }
    public class_1799 method_6047() { return new class_1799(); }
    public class_1799 method_6079() { return new class_1799(); }
    public class_1799 method_6118(class_1304 slot) { return new class_1799(); }
    public class_2350 method_18401() { return null; }
    public double method_45325(class_6880<class_1320> attribute) { return 0; }
    public float method_48157() { return 0; }
    public float method_55693() { return 1; }
    public float method_6024(float tickDelta) { return 0; }
    public int method_6003() { return 0; }
    public int method_6014() { return 0; }
}
