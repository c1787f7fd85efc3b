/*
 * Checks rules the player-model pipeline relies on: flow aliases, that pipeline files are seeded
 * once and then left alone, body-state detection, a jump at a very short frame step, and how the
 * expression layer sums and restarts expressions. Each test builds its own node and frame context
 * and calls init before setting inputs and executing.
 */
package net.norterio.jaltalix.client.runtime;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.TestAssets;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.nodes.model.MeshHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import jaltalix.ModelConfig;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.ExpressionRequest;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.MorphSample;
import net.norterio.jaltalix.core.nodes.ExpressionLayerNode;
import net.norterio.jaltalix.core.nodes.McJumpControllerNode;
import net.norterio.jaltalix.core.nodes.McStateDetectorNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Rules the model pipeline rests on: the flow from the config, the graph files, the body state from the player. */
class PipelineRulesTest {

    @Test
    void theFlowProfileIsReadFromTheConfigWithItsAliases() {
        // Both aliases and letter case reduce to one of two names: no-mm and FK become base, and
        // motionmatching and Full become full.
        assertEquals("base", ModelConfig.normalizePipelineFlow("no-mm"));
        assertEquals("base", ModelConfig.normalizePipelineFlow("FK"));
        assertEquals("full", ModelConfig.normalizePipelineFlow("motionmatching"));
        assertEquals("full", ModelConfig.normalizePipelineFlow("Full"));
    }

    @Test
    void graphFilesAreSeededWhenMissingAndKeptWhenPresent(@TempDir Path game) throws Exception {
        Path config = game.resolve("config");
        // The environment and the runtime config are registered before the first
        // ensurePipelineArtifacts call, which seeds the graph files and animation.json under
        // config/jaltalix.
        CsmClientEnvironment.register(config, game);
        ModelConfig settings = new ModelConfig();
        settings.applyDefaults();
        CsmClientRuntime.setConfig(settings);
        String model = game.resolve("Tiny.pmx").toString();
        CsmPipelineFlowSupport.ensurePipelineArtifacts(model, settings, config, game);
        Path base = config.resolve("jaltalix/pipeline.graph"), full = config.resolve("jaltalix/pipeline_full.graph");
        assertTrue(Files.readString(full).contains("MM3RuntimeNode"));
        assertFalse(Files.readString(base).contains("MM3RuntimeNode"));
        assertTrue(Files.readString(base).contains("AnimStateMachineNode"));

        // The graph stores the model path with its backslashes escaped, so the path is escaped the
        // same way before it is replaced; a path with no backslashes is unchanged by this.
        String edited = Files.readString(base).replace(model.replace("\\", "\\\\"), "edited.pmx");
        Files.writeString(base, edited);
        Path animation = config.resolve("jaltalix/animation.json");
        Files.writeString(animation, Files.readString(animation).replace("\"walk.vmd\"", "\"my_walk.vmd\""));
        // This time the files exist, so both edits must survive: the changed base graph and the
        // user's walk motion.
        CsmPipelineFlowSupport.ensurePipelineArtifacts(model, settings, config, game);
        assertEquals(edited, Files.readString(base));
        assertTrue(Files.readString(animation).contains("\"my_walk.vmd\""), "the user's walk motion is kept");
    }

    @Test
    void theBodyStateFollowsThePlayer() {
        assertEquals("idle", bodyState(false, 0f, false));
        assertEquals("walk", bodyState(false, 1.5f, false));
        assertEquals("run", bodyState(true, 4f, false));
        assertEquals("jump", bodyState(false, 1.5f, true));
    }

    @Test
    void aJumpLeavesTheGroundAtAHighFrameRate() {
        McJumpControllerNode jump = new McJumpControllerNode();
        FrameContext context = new FrameContext();
        jump.init(context);
        // At 300 frames a second the key is held for a single 1/300 s frame; by the release frame
        // the tag must already be jump and the root already above the ground.
        context.dt = 1f / 300f;
        jump.inJumpPressed = true;
        jump.execute(context);
        jump.inJumpPressed = false;
        jump.execute(context);
        assertEquals("jump", jump.outSearchTag);
        assertTrue((float) jump.outRootYOffset > 0f);
    }

    @Test
    void expressionWeightsAddWithinAPriorityAndAOneShotPlaysAgainWhenAskedAgain(@TempDir Path dir) throws Exception {
        long pmx = DataFlowBridge.dfPmxLoadFile(DataFlowBridge.dfEngineCreate(), TestAssets.pmx(dir.resolve("Tiny.pmx")).toString());
        long morphs = DataFlowBridge.dfMorphBufferCreate(pmx);
        ExpressionLayerNode node = new ExpressionLayerNode();
        FrameContext context = new FrameContext();
        node.init(context);
        node.inPmxSkel = new PmxSkelHandle(pmx, DataFlowBridge.dfBoneBufferCreate(pmx));
        node.inMesh = new MeshHandle(pmx, 1L, morphs, 4, 6, 1, 1, "Tiny.pmx");
        // Two override requests at the same priority 1 drive morph 0 with 0.25 and 0.5; the layer
        // adds them to 0.75 instead of letting one replace the other.
        node.inExprStack = List.of(
                new ExpressionRequest("smile", "smile.vmd", true, 1, "override", 1f, 0f, true, List.of(new MorphSample(0, 0.25f))),
                new ExpressionRequest("talk", "talk.vmd", true, 1, "override", 1f, 0f, true, List.of(new MorphSample(0, 0.5f))));
        node.execute(context);
        assertEquals(0.75f, DataFlowBridge.dfMorphBufferGetWeight(morphs, 0), 1e-4f);

        // a one-shot expression VMD (morph 0 from 0 to 1 over 10 frames) held at its end plays again when asked again
        ByteBuffer vmd = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);
        byte[] morph = Arrays.copyOf("あ".getBytes(Charset.forName("Shift_JIS")), 15);
        // The VMD holds the 50 bytes of signature and model name, zero bone keyframes, then two
        // morph keyframes (15-byte name, frame, weight): frame 0 at weight 0 and frame 10 at
        // weight 1. The trailing zero bytes of the 120 leave later section counts at zero.
        vmd.put(Arrays.copyOf("Vocaloid Motion Data 0002".getBytes(StandardCharsets.US_ASCII), 50)).putInt(0).putInt(2)
                .put(morph).putInt(0).putFloat(0f).put(morph).putInt(10).putFloat(1f);
        String oneShot = Files.write(dir.resolve("oneShot.vmd"), vmd.array()).toString();
        context.enginePtr = DataFlowBridge.dfEngineCreate();
        ExpressionRequest request = new ExpressionRequest("surprise", oneShot, false, 1, "override", 1f, 0f, false, List.of());
        // One second is 30 VMD frames, past frame 10, so the one-shot ends held at weight 1.
        context.dt = 1f;
        node.inExprStack = List.of(request);
        node.execute(context);
        assertEquals(1f, DataFlowBridge.dfMorphBufferGetWeight(morphs, 0), 1e-4f);
        // One frame with an empty stack drops the request, so asking again restarts it from frame
        // 0 instead of leaving it held.
        node.inExprStack = List.of();
        node.execute(context);
        // A single 1/30 s frame reaches frame 1 of 10, a tenth of the way from 0 to 1, which gives
        // 0.1.
        context.dt = 1f / 30f;
        node.inExprStack = List.of(request);
        node.execute(context);
        assertEquals(0.1f, DataFlowBridge.dfMorphBufferGetWeight(morphs, 0), 1e-4f);
    }

    /**
     * The speed goes both into setFullState (once as speed / 20, so 4 gives 0.2) and into
     * inMoveSpeed. The jump goes in both as a negated flag and as inJumpPressed. One 1/60 s frame
     * then yields outBodyState.
     */
    private static String bodyState(boolean sprinting, float speed, boolean jump) {
        McStateDetectorNode node = new McStateDetectorNode();
        FrameContext context = new FrameContext();
        node.init(context);
        context.dt = 1f / 60f;
        node.setFullState(sprinting, false, false, false, false, false, false, 0, 0f, 0f, speed / 20f,
                false, false, false, false, false, false, false, !jump, false, 0f, 0f, 0, 0, 0, 0, 0, false, false,
                "", "", "", "", "", "", "", 0f, speed, 0f);
        node.inMoveSpeed = speed;
        node.inJumpPressed = jump;
        node.execute(context);
        return node.outBodyState;
    }
}
