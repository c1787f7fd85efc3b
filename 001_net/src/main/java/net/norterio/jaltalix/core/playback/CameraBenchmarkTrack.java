/*
 * Generates a fixed camera-only VMD and labels benchmark frames. ensureBenchmarkCameraVmd rebuilds
 * the bytes from KEYS on each call and writes the file only when it is missing or its bytes
 * differ. isBenchmarkPath recognises the file by its name alone. SEGMENTS splits the timeline at
 * the key frames, and totalFrames is the last key frame plus one (361).
 */
package net.norterio.jaltalix.core.playback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

/**
 * The camera benchmark: a generated camera-only VMD whose segments exercise each part of the VMD camera
 * (hold, orbit, crane and roll, FOV and distance, orthographic).
 */
public final class CameraBenchmarkTrack {
    private static final String FILE_NAME = "jaltalix_camera_benchmark.vmd";

    // frame, distance, centre x/y/z, rotation x/y/z (radians), view angle (degrees), perspective (1 = on)
    private static final float[][] KEYS = {
            {0, -35, 0, 10, 0, 0, 0, 0, 30, 1},
            {60, -35, 0, 10, 0, 0, 0, 0, 30, 1},
            {120, -35, 0, 10, 0, 0, (float) Math.PI, 0, 30, 1},
            {180, -35, 0, 10, 0, 0, (float) (Math.PI * 2), 0, 30, 1},
            {240, -35, 0, 15, 0, -0.5f, (float) (Math.PI * 2), 0.3f, 30, 1},
            {300, -15, 0, 10, 0, 0, (float) (Math.PI * 2), 0, 70, 1},
            {301, -35, 0, 10, 0, 0, 0, 0, 30, 0},
            {360, -35, 0, 10, 0, 0, (float) (Math.PI / 2), 0, 30, 0},
    };

    /**
     * Each end is exclusive, so frame 300 belongs to the zoom and 301 starts orthographic. The
     * last end, 361, equals totalFrames().
     */
    private static final Segment[] SEGMENTS = {
            new Segment(0, 60, "Hold: front view, distance 35, FOV 30"),
            new Segment(60, 180, "Orbit: 360 degrees around the player"),
            new Segment(180, 240, "Crane and roll: centre up 5, pitch 0.5 rad, roll 0.3 rad"),
            new Segment(240, 301, "Zoom: FOV 30 to 70, distance 35 to 15"),
            new Segment(301, 361, "Orthographic: quarter turn"),
    };

    private CameraBenchmarkTrack() {
    }

    public static boolean isBenchmarkPath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        // This keeps the text after the last '/' or '\'. With neither present, -1 + 1 = 0 keeps
        // the whole string.
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        return name.equalsIgnoreCase(FILE_NAME);
    }

    public static Path ensureBenchmarkCameraVmd(Path dir) throws IOException {
        Path path = dir.resolve(FILE_NAME).toAbsolutePath().normalize();
        byte[] data = buildVmd();
        // An existing file with identical bytes is left untouched.
        if (!Files.isRegularFile(path) || !Arrays.equals(Files.readAllBytes(path), data)) {
            Files.createDirectories(path.getParent());
            Files.write(path, data);
        }
        return path;
    }

    public static int totalFrames() {
        return (int) KEYS[KEYS.length - 1][0] + 1;
    }

    public static String describeFrameDetailed(float frame) {
        for (int i = 0; i < SEGMENTS.length; i++) {
            Segment segment = SEGMENTS[i];
            // An example: frame 100 gives "2/5 Orbit: ... (frames 60-179)". Frames at 361 or
            // above, or below 0, match nothing and give "".
            if (frame >= segment.start() && frame < segment.end()) {
                return String.format(Locale.ROOT, "%d/%d %s (frames %d-%d)",
                        i + 1, SEGMENTS.length, segment.label(), segment.start(), segment.end() - 1);
            }
        }
        return "";
    }

    /** VMD 0002: header, no bone or morph frames, then the camera frames with linear curves. */
    private static byte[] buildVmd() {
        // The size is 62 header bytes plus 61 per key (4 frame + 28 floats + 24 curve bytes + 4
        // angle + 1 flag); for 8 keys that is 550 bytes, all filled.
        ByteBuffer buffer = ByteBuffer.allocate(30 + 20 + 4 + 4 + 4 + KEYS.length * 61).order(ByteOrder.LITTLE_ENDIAN);
        // copyOf zero-pads each string to its fixed field width.
        buffer.put(Arrays.copyOf("Vocaloid Motion Data 0002".getBytes(StandardCharsets.US_ASCII), 30));
        buffer.put(Arrays.copyOf("Camera".getBytes(StandardCharsets.US_ASCII), 20));
        // The counts are 0 bone frames, 0 morph frames, then the camera frame count.
        buffer.putInt(0).putInt(0).putInt(KEYS.length);
        for (float[] key : KEYS) {
            buffer.putInt((int) key[0]);
            for (int c = 1; c < 8; c++) {
                buffer.putFloat(key[c]);
            }
            for (int channel = 0; channel < 6; channel++) {
                // The same four bytes go into each of the six channels, so every frame uses the
                // same curve.
                buffer.put((byte) 20).put((byte) 107).put((byte) 20).put((byte) 107);
            }
            // The view angle is stored as an int, so only whole degrees survive.
            buffer.putInt((int) key[8]);
            // The stored byte inverts the column: a 1 in KEYS writes 0 and a 0 writes 1.
            buffer.put((byte) (key[9] > 0.5f ? 0 : 1));
        }
        return buffer.array();
    }

    private record Segment(int start, int end, String label) {
    }
}
