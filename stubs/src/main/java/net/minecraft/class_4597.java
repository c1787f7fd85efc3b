package net.minecraft;

/** Stand-in for Minecraft's class_4597 (VertexConsumerProvider): only what the mod uses. */
public interface class_4597 {
    public static class class_4598 implements class_4597 {
        public void method_22993() {}
    }
}
