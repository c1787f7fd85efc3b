package net.minecraft;

/** Stand-in for Minecraft's class_10042 (LivingEntityRenderState): only what the mod uses. */
public class class_10042 {
    public boolean field_53458;
    public boolean field_53461;
    public float field_53446;
    public float field_53448;
    public float field_53453;
    public int field_61820;
    public int field_61821;
}
