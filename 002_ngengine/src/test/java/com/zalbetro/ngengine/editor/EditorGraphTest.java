package com.zalbetro.ngengine.editor;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphSerializer;
import com.zalbetro.ngengine.graph.GraphValidator;
import com.zalbetro.ngengine.graph.Link;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.runtime.LiveGraphManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The editor's work below imgui: presets, save/load of a graph. */
class EditorGraphTest {

    @Test
    void everyPresetBuildsValidatesAndApplies() {
        for (DefaultPipelineBuilder.Preset preset : DefaultPipelineBuilder.Preset.values()) {
            Graph graph = DefaultPipelineBuilder.build(preset);
            assertFalse(graph.getNodes().isEmpty(), preset.label);
            assertEquals(java.util.List.of(), GraphValidator.validate(graph), preset.label);

            LiveGraphManager manager = new LiveGraphManager();
            manager.replaceDraft(graph);
            FrameContext ctx = new FrameContext();
            ctx.dt = 1f / 60f;
            assertTrue(manager.applyDraft(ctx).success, preset.label);
            manager.executeFrame(ctx);
            assertEquals(graph.getNodes().size(), manager.getExecutor().getExecutionOrder().size(), preset.label);
            manager.shutdown();
        }
    }

    @Test
    void savedGraphKeepsNodesLinksAndParameters() throws Exception {
        Graph graph = DefaultPipelineBuilder.build(DefaultPipelineBuilder.Preset.FULL_FUNCTION);
        Graph loaded = GraphSerializer.fromJson(GraphSerializer.toJson(graph));

        assertEquals(graph.getNodes().keySet(), loaded.getNodes().keySet());
        for (Node node : graph.getNodes().values()) {
            Node copy = loaded.getNode(node.getId());
            assertEquals(node.getClass(), copy.getClass());
            for (int i = 0; i < node.getParamFields().size(); i++) {
                Node.ParamField p = node.getParamFields().get(i);
                assertEquals(String.valueOf(p.field.get(node)), String.valueOf(copy.getParamFields().get(i).field.get(copy)),
                        node.getDisplayName() + "." + p.name);
            }
        }
        assertEquals(graph.getLinks().size(), loaded.getLinks().size());
        for (Link link : graph.getLinks().values()) {
            assertNotNull(loaded.findLinkToInput(link.getToNodeId(), link.getToPortId()));
        }
    }
}
