/*
 * Starts the camera benchmark with Shift+F3, lets it run for 2.5 seconds, and stops it the same
 * way. Then checks the log for the start message, the first two segments, a VMD camera eye and the
 * stop message.
 */
package example;

import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Shift+F3 (development) starts the camera benchmark, which reports its segments, and stops it. */
class CameraBenchmarkJobTest {

    @Test
    void shiftF3RunsTheCameraBenchmark(@TempDir Path game) throws Exception {
        TestAssets.pmx(game.resolve("mods/JaltaLix/pmxModels/tiny/tiny.pmx"));
        String out = ModGame.run(game, true, "key K; click Model; sleep 2; close; hold LEFT_SHIFT; key F3; "
                + "release LEFT_SHIFT; sleep 2.5; hold LEFT_SHIFT; key F3; release LEFT_SHIFT; wait 1; quit");
        // The first segment must be printed directly after the start message.
        assertTrue(out.contains("[Action bar] [JaltaLix] Camera benchmark: started\n[Action bar] [JaltaLix Benchmark] 1/5 Hold"));
        assertTrue(out.contains("[Action bar] [JaltaLix Benchmark] 2/5 Orbit"));
        assertTrue(out.contains("[Camera] VMD camera: eye (0.00, 0.80, 2.80)"), "front view at distance 35");
        assertTrue(out.contains("> key F3\n[Action bar] [JaltaLix] Camera benchmark: stopped"));
        // Nothing after the last Shift release prints [Camera], so the stopped benchmark no longer
        // drives the view.
        assertFalse(out.substring(out.lastIndexOf("> release")).contains("[Camera]"));
    }
}
