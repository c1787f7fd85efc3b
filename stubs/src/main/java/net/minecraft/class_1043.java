package net.minecraft;

import java.util.function.Supplier;

/** Stand-in for Minecraft's class_1043 (NativeImageBackedTexture): holds its image; uploads nothing. */
public class class_1043 extends class_1044 {
    private final class_1011 image;

    /**
     * The name supplier is ignored; the game uses it to label the GPU texture.
     */
    public class_1043(Supplier<String> name, class_1011 image) { this.image = image; }
    public class_1043(Supplier<String> name, int width, int height, boolean mipmaps) { this(name, new class_1011(width, height, false)); }

    public class_1011 method_4525() { return image; }
    public void method_4524() {}
    @Override public void close() { image.close(); }
}
