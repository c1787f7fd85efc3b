package net.minecraft;

import java.io.InputStream;

/** Stand-in for Minecraft's class_1011 (NativeImage): ARGB pixels in a Java array; no native memory, no file decoding. */
public class class_1011 implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) { this.width = width; this.height = height; this.pixels = new int[width * height]; }

    public static class_1011 method_4309(InputStream stream) { return null; }
    public int method_4307() { return width; }
    public int method_4323() { return height; }
    public int method_61940(int x, int y) { return pixels[y * width + x]; }
    public void method_61941(int x, int y, int argb) { pixels[y * width + x] = argb; }
    public long method_67769() { return 0; }
    public void method_47594(class_1011 target, int x, int y, int dx, int dy, int width, int height, boolean flipX, boolean flipY) {}
    public void close() {}
}
