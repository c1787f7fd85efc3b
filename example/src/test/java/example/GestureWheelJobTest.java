/*
 * Opens the gesture wheel with R, picks a slot with the mouse and follows the printed GestureTick
 * frames. The run checks that the wheel lists the slot file's entries and that the second R closes
 * it. It also checks that slot 1 starts looping with loop start 10 and that later wraps never fall
 * below frame 10.
 */
package example;

import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** R opens the gesture wheel, a click on a slot plays its gesture (looping from its loop-start frame), R again closes it. */
class GestureWheelJobTest {

    @Test
    void aSlotChosenOnTheWheelPlaysItsGesture(@TempDir Path game) throws Exception {
        Path modelDir = TestAssets.pmx(game.resolve("mods/JaltaLix/pmxModels/tiny/tiny.pmx")).getParent();
        // Keyframes at frames 0 and 20 give the loop a length, so a wrap back to 10 can be told
        // apart from a restart at 0.
        TestAssets.vmd(modelDir.resolve("motion/wave.vmd"), TestAssets.HEAD, new int[]{0, 20},
                new float[][]{{0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0.3f, 0, 0, 0.95f}}, null);
        // Slot 0 has an empty VMD. Slot 1 is the one whose settings reappear in the GestureStart
        // line.
        Files.writeString(modelDir.resolve("gesture_slots.json"), "{\"slots\":[{\"name\":\"Bow\",\"vmd\":\"\"},"
                + "{\"name\":\"Wave\",\"vmd\":\"wave.vmd\",\"loop\":true,\"upperBodyOnly\":true,\"loopStartFrame\":10}]}");

        // The first R opens the wheel, the second closes it and the third reopens it, so the mouse
        // click lands on an open wheel.
        String out = ModGame.run(game, false, "key K; click Model; sleep 2; close; key R; key R; key R; "
                + "mouse 486 159; mouse click; sleep 1.2; quit");

        String opened = "> key R\n[HUD] Bow\n  | Wave\n  | 3\n";
        assertTrue(out.contains(opened), "the wheel shows the slots");
        assertTrue(out.contains("[Mouse] released, its buttons go to the wheel"));
        // "again" is the second "> key R". The slice up to the third R must show no HUD, because
        // that press closed the wheel.
        int again = out.indexOf("> key R", out.indexOf(opened) + 1);
        assertFalse(out.substring(again, out.indexOf("> key R", again + 1)).contains("[HUD]"), "R again closes it");
        assertTrue(out.contains("> mouse click\n[JaltaLix][GestureStart] slot=1 loop=true loopStart=10 freeCam=false upperBody=true"),
                "the slot clockwise next to the top one");
        // Each GestureTick line for slot 1 yields one frame value, read in printed order.
        Matcher frames = Pattern.compile("GestureTick\\] slot=1 snapActive=true frame=(\\S+)").matcher(out);
        float last = 0, lowestAfterWrap = Float.MAX_VALUE;
        boolean wrapped = false;
        while (frames.find()) {
            float frame = Float.parseFloat(frames.group(1));
            if (frame < last) wrapped = true;
            if (wrapped) lowestAfterWrap = Math.min(lowestAfterWrap, frame);
            last = frame;
        }
        assertTrue(wrapped, "the gesture loops");
        assertTrue(lowestAfterWrap >= 10, "from its loop-start frame");
        // No "released" line after the click is read as the wheel having closed on choosing.
        assertFalse(out.substring(out.indexOf("> mouse click")).contains("[Mouse] released"), "choosing closes the wheel");
    }
}
