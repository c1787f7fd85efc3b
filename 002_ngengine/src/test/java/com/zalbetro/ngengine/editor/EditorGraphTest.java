/*
 * Checks that every pipeline preset from DefaultPipelineBuilder builds a non-empty graph with no
 * validation problems, and that a LiveGraphManager can take it as its draft, apply it, run one
 * frame and shut down.
 */
package com.zalbetro.ngengine.editor;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphValidator;
import com.zalbetro.ngengine.runtime.LiveGraphManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The editor's work below imgui: its presets. */
class EditorGraphTest {

    @Test
    void everyPresetBuildsValidatesAndApplies() {
        for (DefaultPipelineBuilder.Preset preset : DefaultPipelineBuilder.Preset.values()) {
            Graph graph = DefaultPipelineBuilder.build(preset);
            assertFalse(graph.getNodes().isEmpty(), preset.label);
            // An empty problem list means the preset validates; the label names the failing
            // preset.
            assertEquals(java.util.List.of(), GraphValidator.validate(graph), preset.label);

            LiveGraphManager manager = new LiveGraphManager();
            manager.replaceDraft(graph);
            FrameContext ctx = new FrameContext();
            ctx.dt = 1f / 60f;
            assertTrue(manager.applyDraft(ctx).success, preset.label);
            manager.executeFrame(ctx);
            // After one frame, the executor's order holds as many entries as the preset has nodes.
            assertEquals(graph.getNodes().size(), manager.getExecutor().getExecutionOrder().size(), preset.label);
            manager.shutdown();
        }
    }
}
