package example;

import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The main screen's carousel draws its models, the centre one with its idle motion after » and «. */
class CarouselJobTest {

    /** Column of the topmost model pixel in the preview panel (x 285..569 of the 854 x 480 window), -1 if none. */
    private static int topColumn() {
        // One RGBA byte per channel for the whole 854 × 480 window: 854 × 480 × 4 = 1,639,680
        // bytes.
        ByteBuffer frame = BufferUtils.createByteBuffer(854 * 480 * 4);
        GL11.glReadPixels(0, 0, 854, 480, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, frame);
        // glReadPixels puts row 0 at the bottom of the window, so scanning from row 479 down finds
        // the topmost model pixel first.
        for (int row = 479; row >= 0; row--) {
            for (int x = 285; x < 570; x++) {
                // Reads only the red byte of each pixel; & 0xFF makes the signed byte 0..255
                // before the comparison.
                if ((frame.get((row * 854 + x) * 4) & 0xFF) > 240) return x; // the model is white, the sky is not
            }
        }
        return -1;
    }

    @Test
    void carouselDrawsTheModelsAndTheCentreOnesIdleMotion(@TempDir Path dir) throws Exception {
        ModGame game = new ModGame(dir).write(false, "mods/JaltaLix/pmxModels/Alpha/alpha.pmx");
        ModelRepo.write(dir);
        float[] tilt = {0, 0, 0, 0, 0, 0.383f, 0.924f}; // Beta's idle pose: the upper body leans 45 degrees sideways
        // Both keyframes hold the same pose, so Beta leans for the whole clip and not just at one
        // frame.
        TestAssets.vmd(ModelRepo.repo(dir).resolve("Beta/motion/idle.vmd"), TestAssets.UPPER_BODY, new int[] {0, 30}, new float[][] {tilt, tilt}, null);
        List<Integer> tops = new ArrayList<>();
        // 427 is the window's middle column (854 / 2). The check waits until the centre model
        // stands upright there before the first sample is taken.
        game.run(false, List.of("wait 2", "key K", (BooleanSupplier) () -> Math.abs(topColumn() - 427) < 5, "wait 3",
                (Runnable) () -> tops.add(topColumn()), "click »", "sleep 1", (Runnable) () -> tops.add(topColumn()),
                "click «", "sleep 1", (Runnable) () -> tops.add(topColumn()), "quit"));
        String out = game.printed.toString();
        assertEquals(427, tops.get(0), 4, "Alpha upright in the centre: " + tops);
        // Beta's lean shifts its top well off centre, so a shift under 40 columns would mean the
        // idle motion was not applied.
        assertTrue(Math.abs(tops.get(1) - 427) > 40, "after » Beta leans in its idle pose: " + tops);
        assertEquals(427, tops.get(2), 4, "after « Alpha again: " + tops);
        // Only the output printed between » and « counts here.
        String next = out.substring(out.indexOf("> click »"), out.indexOf("> click «"));
        assertTrue(next.contains("| beta  (2/3)") && next.contains("| alpha (0k△ 4B 1M)"), next);
    }
}
