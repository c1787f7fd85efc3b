package net.minecraft;

/** Stand-in for Minecraft's class_1007 (PlayerEntityRenderer): only what the mod uses. */
public class class_1007 extends class_922<class_742,class_10055,Object> {
    public class_10055 method_62608() { return null; }
    public class_243 method_23206(class_10055 a) { return null; }
    public void method_62604(class_742 a, class_10055 b, float c) {}
}
