/*
 * Runs a development session through the battle, graph and physics keys, then saves Settings that
 * switch the pipeline. The switch covers full flow, physics off, the async world pipeline, entity
 * state transform and scale 1.5. The pipeline is snapshotted before and after the switch, along
 * with the drawn scale. The test also tries loading a graph whose link cannot be applied. Finally
 * it checks the printed labels, the saved config, both snapshots and that the live graph survived
 * the bad load.
 */
package example;

import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphSerializer;
import com.zalbetro.ngengine.nodes.math.Vec3ComposeNode;
import com.zalbetro.ngengine.nodes.physics.PhysicsWorldNode;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.client.runtime.CsmWorldRendererAccess;
import net.norterio.jaltalix.core.GraphPipelineManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Battle mode, graph and physics keys (development), and the settings that reach the pipeline:
 * the full flow reloads the model (placeholder meanwhile) with physics off, the world pipeline mode and the scale.
 */
class PipelineSettingsTest {

    /**
     * Used as a wait condition: it returns false while the pipeline is null or still lacks a model
     * node.
     */
    private static boolean isFull(GraphPipelineManager pipeline) {
        return pipeline != null && pipeline.getPmxModelNode() != null && "full".equals(pipeline.getPipelineFlowProfile());
    }

    @Test
    void keysAndSettingsReachThePipeline(@TempDir Path game) throws Exception {
        ModGame mod = new ModGame(game).write(true, ModGame.MODEL);
        List<Float> drawnScale = new ArrayList<>();
        List<String> pipelines = new ArrayList<>();
        // Each call records the renderer's default scale and a one-line summary. The summary holds
        // flow profile, requested mode, model world scale and whether any PhysicsWorldNode is
        // enabled.
        Runnable keep = () -> {
            GraphPipelineManager pipeline = CsmClientRuntime.graphPipeline();
            drawnScale.add(CsmWorldRendererAccess.current().getDefaultScale());
            pipelines.add(pipeline.getPipelineFlowProfile() + " " + pipeline.getRequestedPipelineMode() + " " + pipeline.getPmxModelNode().worldScale
                    + " physics " + pipeline.getGraph().getNodes().values().stream().anyMatch(n -> n instanceof PhysicsWorldNode p && p.enable));
        };
        Path badGraph = game.resolve("bad.graph");  // a link from a vector to a float: it can't be applied
        Graph bad = new Graph();
        Vec3ComposeNode from = new Vec3ComposeNode(), to = new Vec3ComposeNode();
        bad.addNode(from);
        bad.addNode(to);
        // Vector is linked to Y, the link that the comment above calls unappliable.
        bad.linkByName(from.getId(), "Vector", to.getId(), "Y");
        GraphSerializer.saveToFile(bad, badGraph.toString());
        List<Boolean> badLoad = new ArrayList<>();
        // Two values are recorded: the load's result, and whether the pipeline still holds the
        // same Graph object afterwards.
        Runnable loadBadGraph = () -> {
            GraphPipelineManager pipeline = CsmClientRuntime.graphPipeline();
            Graph live = pipeline.getGraph();
            badLoad.add(pipeline.loadGraphFromFile(badGraph.toString()));
            badLoad.add(live == pipeline.getGraph());
        };
        // The Settings labels show current values, so each click flips them. For example,
        // "Physics: ON" becomes off and "Pipeline flow: Base" becomes full. The BooleanSupplier
        // then holds the run until the reloaded full pipeline has a model.
        assertTrue(mod.run(true, List.of("wait 3", keep, "key B", "wait 3", "key K", "close", "key B",
                "hold LEFT_SHIFT", "key F1", "key F1", "key F4", "release LEFT_SHIFT", "key P",
                "key K", "click Settings", "click Physics: ON", "click Pipeline flow: Base", "click World pipeline: Synchronous",
                "click State Transform: Root", "type #7 1.5", "click Save", "close", "close", (BooleanSupplier) () -> isFull(CsmClientRuntime.graphPipeline()), "wait 3", keep, loadBadGraph, "key K", "quit")));
        String out = mod.printed.toString();

        for (String shown : List.of("Battle: On", "body:idle_battle", "Battle: Off", "Graph: T-pose", "Graph: Animation",
                "Physics reset", "Physics: Pos-only (no accel)", "[Render] the placeholder box (model loading)", "CSM v1.0 | full")) {
            assertTrue(out.contains(shown), shown);
        }
        // The last model render must follow the placeholder, so the reload finished.
        assertTrue(out.lastIndexOf("[Render] the model in place of the player") > out.indexOf("[Render] the placeholder box"));
        String config = Files.readString(game.resolve("config/jaltalix/jaltalix.json"));
        for (String saved : List.of("\"physicsEnabled\": false", "\"pipelineFlowProfile\": \"full\"", "\"worldPipelineMode\": \"async-cpu\"",
                "\"stateTransformMode\": \"entity\"", "\"scale\": 1.5")) {
            assertTrue(config.contains(saved), saved);
        }
        // The first snapshot is taken before any key and the second after the wait. For example,
        // the second shows scale 1.5 and physics false from the saved Settings.
        assertEquals(List.of("base sync 1.0 physics true", "full async-cpu 1.5 physics false"), pipelines);
        // A false load result with the same Graph object means the bad file was rejected without
        // replacing the live graph.
        assertEquals(List.of(false, true), badLoad, "a graph that can't be applied leaves the live one fed");
        // The drawn scale must grow by exactly the saved factor, for example 1.0 to 1.5, within
        // 1e-6.
        assertEquals(1.5f * drawnScale.get(0), drawnScale.get(1), 1e-6f, "the model is drawn 1.5 times as big");
    }
}
