package net.minecraft;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** Stand-in for Minecraft's class_4228 (OggAudioStream): only what the mod uses. */
public class class_4228 implements Closeable {
    public class_4228(InputStream a) {}
    public ByteBuffer method_59757() { return null; }
    public AudioFormat method_19719() { return null; }
    public void close() {}
}
