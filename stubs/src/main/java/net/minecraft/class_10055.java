package net.minecraft;

/** Stand-in for Minecraft's class_10055 (PlayerEntityRenderState): only what the mod uses. */
public class class_10055 extends class_10042 {
    public boolean field_53333;
    public boolean field_53410;
    public boolean field_53412;
    public class_1799 field_53418;
    public double field_53325;
    public double field_53326;
    public double field_53327;
    public float field_53329;
    public float field_53330;
    public float field_53331;
    public float field_53403;
    public int field_53528;
}
