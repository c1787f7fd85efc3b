package net.minecraft;

import org.lwjgl.system.MemoryUtil;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Minecraft's class_1011 (NativeImage): RGBA pixels (R first, as OpenGL reads them) in native memory, so
 * glReadPixels can write to its address; pixels are read and written as ARGB. read (method_4309) decodes an image
 * file with the JDK's ImageIO.
 */
public class class_1011 implements AutoCloseable {
    private final int width, height;
    private long address;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.address = MemoryUtil.nmemCalloc((long) width * height, 4);
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage file = ImageIO.read(stream);
        if (file == null) throw new IOException("not an image");
        class_1011 image = new class_1011(file.getWidth(), file.getHeight(), false);
        for (int y = 0; y < file.getHeight(); y++) {
            for (int x = 0; x < file.getWidth(); x++) image.method_61941(x, y, file.getRGB(x, y));
        }
        return image;
    }
    public int method_4307() { return width; }
    public int method_4323() { return height; }

    /** The pixel at x, y as ARGB. */
    public int method_61940(int x, int y) {
        int abgr = MemoryUtil.memGetInt(offset(x, y));
        return (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
    }

    public void method_61941(int x, int y, int argb) {
        MemoryUtil.memPutInt(offset(x, y), (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF));
    }

    /** The address of the pixel memory. */
    public long method_67769() { return address; }

    /** Copies the width x height area at x, y into target at dx, dy, mirrored as asked. */
    public void method_47594(class_1011 target, int x, int y, int dx, int dy, int width, int height, boolean flipX, boolean flipY) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int sx = x + (flipX ? width - 1 - col : col), sy = y + (flipY ? height - 1 - row : row);
                MemoryUtil.memPutInt(target.offset(dx + col, dy + row), MemoryUtil.memGetInt(offset(sx, sy)));
            }
        }
    }

    private long offset(int x, int y) {
        if (address == 0 || x < 0 || y < 0 || x >= width || y >= height) throw new IllegalStateException("pixel outside the image or image closed");
        return address + ((long) y * width + x) * 4;
    }

    public void close() {
        if (address != 0) MemoryUtil.nmemFree(address);
        address = 0;
    }
}
