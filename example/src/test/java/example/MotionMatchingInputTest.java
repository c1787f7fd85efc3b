package example;

import com.zalbetro.ngengine.TestAssets;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.GraphPipelineManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** In the full flow, motion matching follows the player's input: forward picks the forward walk, left the sideways walk. */
class MotionMatchingInputTest {

    @Test
    void forwardPicksTheForwardClipAndLeftTheSidewaysOne(@TempDir Path game) throws Exception {
        ModGame mod = new ModGame(game).write(true, ModGame.MODEL);
        TestAssets.mmdb3(game.resolve("mods/JaltaLix/mmdb3/database.mmdb3"), true);
        List<float[]> head = new ArrayList<>();
        // Vertices are 8 floats each, so 16 and 18 are x and z of vertex 2, the head vertex.
        BooleanSupplier leansForward = () -> ModGame.drawnVertices()[18] > 1f, leansSideways = () -> Math.abs(ModGame.drawnVertices()[16]) > 1f;
        // Keeps x, y and z of the head vertex.
        Runnable keep = () -> head.add(java.util.Arrays.copyOfRange(ModGame.drawnVertices(), 16, 19));
        // A lambda in this mixed list has no functional target type of its own, so the cast is
        // needed.
        assertTrue(mod.run(false, List.of("wait 3", "key K", "click Settings", "click Pipeline flow: Base", "click Save", "close", "close",
                (BooleanSupplier) () -> CsmClientRuntime.graphPipeline() instanceof GraphPipelineManager p
                        && "full".equals(p.getPipelineFlowProfile()) && p.getPmxModelNode() != null,
                "move forward", leansForward, keep, "move left", leansSideways, keep, "quit")));

        // the head vertex (rest 0, 15, 0): the forward clip leans the spine about x, the sideways clip about z
        assertTrue(head.get(0)[2] > 1f && Math.abs(head.get(0)[0]) < 1e-3f, java.util.Arrays.toString(head.get(0)));
        // The left step tilts about z, so x goes negative while z stays at 0.
        assertTrue(head.get(1)[0] < -1f && Math.abs(head.get(1)[2]) < 1e-3f, java.util.Arrays.toString(head.get(1)));
    }
}
