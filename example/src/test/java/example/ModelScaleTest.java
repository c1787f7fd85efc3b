package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A scale saved in Settings takes effect at once: the drawn model is twice as wide at scale 2.0. */
class ModelScaleTest {

    @Test
    void aSavedScaleResizesTheDrawnModelAtOnce(@TempDir Path dir) throws Exception {
        List<Integer> widths = new ArrayList<>();
        Runnable measure = () -> widths.add(drawnWidth());
        // Field #7 is the scale (SettingsJobTest saves "type #7 1.5" as "scale": 1.5). The wait
        // after closing lets a frame be drawn at the new scale before the second measure.
        assertTrue(new ModGame(dir).write(true, ModGame.MODEL).run(false, List.of("wait 5", measure,
                "key K", "click Settings", "type #7 2.0", "click Save", "close", "wait 2", measure, "quit")));
        assertTrue(widths.get(0) > 10, "the model is drawn: " + widths);
        // The 3-pixel tolerance absorbs rounding at the model's left and right edges.
        assertEquals(2 * widths.get(0), widths.get(1), 3, "twice as wide: " + widths);
    }

    /** The width in pixels of what the last frame drew over the sky. */
    private static int drawnWidth() {
        // The read assumes an 854 x 480 window at 4 bytes per pixel.
        ByteBuffer rgba = BufferUtils.createByteBuffer(854 * 480 * 4);
        GL11.glReadPixels(0, 0, 854, 480, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        int min = 854, max = -1;
        for (int i = 0; i < 854 * 480; i++) {
            // Pixel 0, the lower-left corner, is taken as the sky colour; any other colour counts
            // as drawn, and i % 854 is its column.
            if (rgba.getInt(i * 4) != rgba.getInt(0)) {
                min = Math.min(min, i % 854);
                max = Math.max(max, i % 854);
            }
        }
        // With nothing drawn this gives -1 - 854 + 1 = -854, which fails the width > 10 check.
        return max - min + 1;
    }
}
