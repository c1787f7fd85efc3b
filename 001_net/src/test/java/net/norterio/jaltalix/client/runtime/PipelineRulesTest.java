/*
 * Tests the model pipeline's rules. These cover mapping config flow names onto "base" or "full",
 * seeding the graph and animation files on first run without overwriting user edits later, and the
 * body state and jump outputs the Minecraft state and jump nodes derive from player input. Each
 * node test calls init before setting dt and executing, as the nodes expect.
 */
package net.norterio.jaltalix.client.runtime;

import com.zalbetro.ngengine.graph.FrameContext;
import jaltalix.ModelConfig;
import net.norterio.jaltalix.core.nodes.McJumpControllerNode;
import net.norterio.jaltalix.core.nodes.McStateDetectorNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Rules the model pipeline rests on: the flow from the config, the graph files, the body state from the player. */
class PipelineRulesTest {

    @Test
    void theFlowProfileIsReadFromTheConfigWithItsAliases() {
        // Aliases and mixed case such as "FK" and "Full" all reduce to one of the two profile
        // names.
        assertEquals("base", ModelConfig.normalizePipelineFlow("no-mm"));
        assertEquals("base", ModelConfig.normalizePipelineFlow("FK"));
        assertEquals("full", ModelConfig.normalizePipelineFlow("motionmatching"));
        assertEquals("full", ModelConfig.normalizePipelineFlow("Full"));
    }

    @Test
    void graphFilesAreSeededWhenMissingAndKeptWhenPresent(@TempDir Path game) throws Exception {
        Path config = game.resolve("config");
        // Registers the temporary config and game folders as the environment, so the generated
        // files land inside the temporary folder.
        CsmClientEnvironment.register(config, game);
        ModelConfig settings = new ModelConfig();
        settings.applyDefaults();
        CsmClientRuntime.setConfig(settings);
        String model = game.resolve("Tiny.pmx").toString();
        // On the first call no files exist, so the base graph, the full graph and animation.json
        // are all written under config/jaltalix.
        CsmPipelineFlowSupport.ensurePipelineArtifacts(model, settings, config, game);
        Path base = config.resolve("jaltalix/pipeline.graph"), full = config.resolve("jaltalix/pipeline_full.graph");
        assertTrue(Files.readString(full).contains("MM3RuntimeNode"));
        assertFalse(Files.readString(base).contains("MM3RuntimeNode"));
        assertTrue(Files.readString(base).contains("AnimStateMachineNode"));

        // The graph text holds the model path with each backslash doubled, as JSON string escaping
        // does. The search string is escaped the same way so it matches on Windows paths.
        String edited = Files.readString(base).replace(model.replace("\\", "\\\\"), "edited.pmx");
        Files.writeString(base, edited);
        Path animation = config.resolve("jaltalix/animation.json");
        Files.writeString(animation, Files.readString(animation).replace("\"walk.vmd\"", "\"my_walk.vmd\""));
        // The second call finds the files present. Both the edited base graph and the renamed walk
        // motion must survive unchanged.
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
        // 300 fps: the jump is pressed for one frame of 1/300 s and released on the next. It must
        // still tag the search "jump" and lift the root above zero.
        context.dt = 1f / 300f;
        jump.inJumpPressed = true;
        jump.execute(context);
        jump.inJumpPressed = false;
        jump.execute(context);
        assertEquals("jump", jump.outSearchTag);
        assertTrue((float) jump.outRootYOffset > 0f);
    }

    private static String bodyState(boolean sprinting, float speed, boolean jump) {
        McStateDetectorNode node = new McStateDetectorNode();
        FrameContext context = new FrameContext();
        node.init(context);
        context.dt = 1f / 60f;
        // Only sprinting, the two speed arguments (speed / 20 and speed) and the slot given !jump
        // vary; every other argument stays false, zero or empty. With this, 0 speed gives idle,
        // 1.5 gives walk, sprinting at 4 gives run, and a pressed jump at 1.5 gives jump.
        node.setFullState(sprinting, false, false, false, false, false, false, 0, 0f, 0f, speed / 20f,
                false, false, false, false, false, false, false, !jump, false, 0f, 0f, 0, 0, 0, 0, 0, false, false,
                "", "", "", "", "", "", "", 0f, speed, 0f);
        // The move speed and jump inputs are set as ports as well as through setFullState before
        // the single execute.
        node.inMoveSpeed = speed;
        node.inJumpPressed = jump;
        node.execute(context);
        return node.outBodyState;
    }
}
