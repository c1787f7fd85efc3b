/*
 * Exercises the graph core through LiveGraphManager. A small constants-to-compose graph is built
 * in the draft, then validated, applied, run and read back. It is then saved to JSON, reloaded and
 * run again by a second manager. Other tests check that the validator reports a type mismatch and
 * a cycle, and that a failed apply keeps the previous live graph and executor running. The last
 * test checks that a PMX node whose file is missing ends in ERROR status with a message.
 */
package com.zalbetro.ngengine.graph;

import com.zalbetro.ngengine.nodes.math.FloatConstantNode;
import com.zalbetro.ngengine.nodes.math.Vec3ComposeNode;
import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.nodes.model.ModelUpdateNode;
import com.zalbetro.ngengine.nodes.model.PmxModelNode;
import com.zalbetro.ngengine.runtime.GraphTransaction;
import com.zalbetro.ngengine.runtime.LiveGraphManager;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class GraphCoreTest {

    /** Constant(2) -> Compose.X, Constant(3) -> Compose.Z; returns the compose node's id. */
    private static int buildComposeGraph(Graph g) {
        // Two constants feed X and Z of one compose node. Y is left unlinked, and the tests expect
        // 0 for it, which gives (2, 0, 3).
        FloatConstantNode a = new FloatConstantNode();
        a.constant = 2f;
        FloatConstantNode b = new FloatConstantNode();
        b.constant = 3f;
        Vec3ComposeNode compose = new Vec3ComposeNode();
        g.addNode(a);
        g.addNode(b);
        g.addNode(compose);
        // Each link is asserted, so a renamed port fails here rather than showing up later as a
        // wrong vector.
        assertTrue(g.linkByName(a.getId(), "Value", compose.getId(), "X"));
        assertTrue(g.linkByName(b.getId(), "Value", compose.getId(), "Z"));
        return compose.getId();
    }

    private static Vector3f runAndRead(LiveGraphManager manager, int composeId) {
        FrameContext ctx = new FrameContext();
        ctx.dt = 1f / 60f;
        manager.executeFrame(ctx);
        manager.executeFrame(ctx);
        // The node is read from the live graph by id, after the frames ran.
        return ((Vec3ComposeNode) manager.getLiveGraph().getNode(composeId)).output;
    }

    @Test
    void graphIsValidatedAppliedRunSavedAndLoaded(@TempDir Path dir) throws Exception {
        LiveGraphManager manager = new LiveGraphManager();
        int composeId = buildComposeGraph(manager.getDraftGraph());
        assertTrue(GraphValidator.validate(manager.getDraftGraph()).isEmpty());

        // The apply is given a bare FrameContext with no dt set.
        GraphTransaction.Result result = manager.applyDraft(new FrameContext());
        assertTrue(result.success, result.errorMessage);
        assertTrue(manager.isLive());
        assertEquals(new Vector3f(2, 0, 3), runAndRead(manager, composeId));

        String file = dir.resolve("graph.json").toString();
        GraphSerializer.saveToFile(manager.getLiveGraph(), file);
        Graph loaded = GraphSerializer.loadFromFile(file);
        // Three nodes and two links: the whole graph came back from the file.
        assertEquals(3, loaded.getNodes().size());
        assertEquals(2, loaded.getLinks().size());

        LiveGraphManager second = new LiveGraphManager();
        second.replaceDraft(loaded);
        assertTrue(second.applyDraft(new FrameContext()).success);
        // The composeId from the first graph still finds the compose node, so node ids are kept
        // through save and load.
        assertEquals(new Vector3f(2, 0, 3), runAndRead(second, composeId));
    }

    @Test
    void typeMismatchAndCycleAreRefused() {
        Graph mismatch = new Graph();
        Vec3ComposeNode from = new Vec3ComposeNode();
        Vec3ComposeNode to = new Vec3ComposeNode();
        mismatch.addNode(from);
        mismatch.addNode(to);
        // The compose node's Vector output is wired into another compose node's X input; the first
        // problem reported must be the mismatch.
        mismatch.linkByName(from.getId(), "Vector", to.getId(), "X");
        assertTrue(GraphValidator.validate(mismatch).get(0).message.startsWith("Type mismatch"));

        Graph cycle = new Graph();
        ModelUpdateNode a = new ModelUpdateNode();
        ModelUpdateNode b = new ModelUpdateNode();
        cycle.addNode(a);
        cycle.addNode(b);
        // Each node's PmxSkel output feeds the other's PmxSkel input, forming a two-node loop that
        // the validator reports first.
        cycle.linkByName(a.getId(), "PmxSkel", b.getId(), "PmxSkel");
        cycle.linkByName(b.getId(), "PmxSkel", a.getId(), "PmxSkel");
        assertEquals("Graph contains a cycle", GraphValidator.validate(cycle).get(0).message);
    }

    @Test
    void failedApplyLeavesLiveGraphAsItWas() {
        LiveGraphManager manager = new LiveGraphManager();
        int composeId = buildComposeGraph(manager.getDraftGraph());
        assertTrue(manager.applyDraft(new FrameContext()).success);
        Graph live = manager.getLiveGraph();
        GraphExecutor executor = manager.getExecutor();

        Graph bad = new Graph();
        Vec3ComposeNode from = new Vec3ComposeNode();
        Vec3ComposeNode to = new Vec3ComposeNode();
        bad.addNode(from);
        bad.addNode(to);
        bad.linkByName(from.getId(), "Vector", to.getId(), "Y");
        manager.replaceDraft(bad);

        // The apply fails, yet the live graph and executor stay the same objects, the draft stays
        // dirty, and the old graph still yields (2, 0, 3).
        GraphTransaction.Result result = manager.applyDraft(new FrameContext());
        assertFalse(result.success);
        assertTrue(result.errorMessage.contains("Type mismatch"));
        assertSame(live, manager.getLiveGraph());
        assertSame(executor, manager.getExecutor());
        assertTrue(manager.isDirty());
        assertEquals(new Vector3f(2, 0, 3), runAndRead(manager, composeId));
    }

    @Test
    void modelThatCannotLoadPutsItsNodeInError(@TempDir Path dir) {
        String missing = dir.resolve("none.pmx").toString();
        Graph g = new Graph();
        PmxModelNode node = new PmxModelNode();
        node.modelPath = missing;
        g.addNode(node);
        FrameContext ctx = new FrameContext();
        // The node gets an engine created through the native bridge; init then tries the missing
        // file, and the node records ERROR and the path.
        ctx.enginePtr = DataFlowBridge.dfEngineCreate();
        new GraphExecutor(g).init(ctx);
        assertEquals(NodeStatus.ERROR, node.getStatus());
        assertEquals("Failed to load: " + missing, node.getErrorMessage());
    }
}
