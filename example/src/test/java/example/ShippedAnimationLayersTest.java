package example;

import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * On the animation config the jar ships (its upper-body, hand and playback layers): a VMD from the
 * Animation screen, a gesture from the wheel and a held item's upper-body action move the model as their VMDs say.
 * The tiny model's vertices: 0 on the centre bone (0, 10), 3 half on the upper body and half on the head (-1, 12).
 */
class ShippedAnimationLayersTest {
    /** A VMD turning the head 90 degrees about z: vertex 3 goes to (1, 13). */
    static final float[] HEAD_TURNED = {0, 0, 0, 0, 0, 0.7071f, 0.7071f};

    /** The tiny model and the state VMDs, with no animation config: the mod seeds the one in its jar. */
    static ModGame game(Path dir) throws Exception {
        ModGame mod = new ModGame(dir).write(true, ModGame.MODEL);
        // Without this file the mod must fall back to the animation config shipped in its jar.
        Files.deleteIfExists(dir.resolve("config/jaltalix/animation_full.json"));
        return mod;
    }

    static void assertVertex(float x, float y, float[] drawn, int vertex) {
        // Drawn vertices are 8 floats each, with x and y first.
        assertEquals(x, drawn[vertex * 8], 0.01f, "x of vertex " + vertex);
        assertEquals(y, drawn[vertex * 8 + 1], 0.01f, "y of vertex " + vertex);
    }

    @Test
    void aVmdFromTheAnimationScreenAndAGestureMoveTheModel(@TempDir Path dir) throws Exception {
        ModGame mod = game(dir);
        Path motions = dir.resolve("mods/JaltaLix/motions");
        // Both key frames are equal, so the centre stays raised by 5 whatever frame is played:
        // vertex 0 goes from (0, 10) to (0, 15).
        TestAssets.vmd(motions.resolve("dance.vmd"), TestAssets.CENTER, new int[]{0, 600},
                new float[][]{{0, 5, 0, 0, 0, 0, 1}, {0, 5, 0, 0, 0, 0, 1}}, null);
        TestAssets.vmd(motions.resolve("nod.vmd"), TestAssets.HEAD, new int[]{0, 600}, new float[][]{HEAD_TURNED, HEAD_TURNED}, null);
        // upperBodyOnly limits the gesture to the upper-body layer; the test looks for
        // upperBody=true in the output.
        Files.writeString(dir.resolve(ModGame.MODEL).resolveSibling("gesture_slots.json"),
                "{\"slots\":[{\"name\":\"Nod\",\"vmd\":\"nod.vmd\",\"loop\":true,\"upperBodyOnly\":true}]}");
        List<float[]> drawn = new ArrayList<>();
        Runnable keep = () -> drawn.add(ModGame.drawnVertices());
        // 427 is the middle of the 854-wide window: the wheel's top slot picks Nod, and the centre
        // click stops it. The 60-tick wait covers the playback countdown.
        assertTrue(mod.run(false, List.of("wait 3", keep, "key R", "mouse 427 100", "mouse click", "sleep 0.5", keep,
                "key R", "mouse 427 240", "mouse click", "key K", "click Animation", "click dance.vmd", "wait 60", "sleep 1", keep, "quit")));
        String out = mod.printed.toString();

        assertTrue(out.contains("upperBody=true") && out.contains("Playback started: dance.vmd"), out);
        assertVertex(0, 10, drawn.get(0), 0);
        // 0.7071 is sin 45 = cos 45, so HEAD_TURNED turns the head 90 degrees about its joint at
        // (0, 15). Fully turned, (-1, 12) would go to (3, 14); at half weight that gives (1, 13).
        assertVertex(1, 13, drawn.get(1), 3);
        assertVertex(0, 10, drawn.get(1), 0);
        // The gesture is stopped, so only dance.vmd moves vertex 3: (-1, 12) plus (0, 5) is (-1,
        // 17).
        assertVertex(0, 15, drawn.get(2), 0);
        assertVertex(-1, 17, drawn.get(2), 3);
    }

    @Test
    void aHeldItemPlaysItsUpperBodyAction(@TempDir Path dir) throws Exception {
        ModGame mod = game(dir);
        TestAssets.vmd(dir.resolve("mods/JaltaLix/motions/holdBlock_UP.vmd"), TestAssets.HEAD, new int[]{0, 30},
                new float[][]{HEAD_TURNED, HEAD_TURNED}, null);
        List<float[]> drawn = new ArrayList<>();
        Runnable keep = () -> drawn.add(ModGame.drawnVertices());
        // Battle mode is switched on first; the held stick then plays holdBlock_UP.vmd on the
        // upper-body layer.
        assertTrue(mod.run(false, List.of("wait 3", "key B", "wait 5", keep, "item minecraft:stick", "wait 10", keep, "key K", "close", "quit")));
        String out = mod.printed.toString();

        assertTrue(out.contains("Battle: On") && out.contains("upper:hold_item_right"), out);
        // Before the item is held, vertex 3 is still at rest.
        assertVertex(-1, 12, drawn.get(0), 3);
        assertVertex(1, 13, drawn.get(1), 3);
    }
}
