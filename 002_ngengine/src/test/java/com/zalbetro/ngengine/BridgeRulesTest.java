package com.zalbetro.ngengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphExecutor;
import com.zalbetro.ngengine.graph.NodeStatus;
import com.zalbetro.ngengine.nodes.model.PmxModelNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the engine stand-in's jobs rest on: key-frame sampling, looping, the parent chain, morphs, load errors. */
class BridgeRulesTest {
    @TempDir
    Path dir;

    private final long engine = DataFlowBridge.dfEngineCreate();

    /** Loads the tiny model and a motion of UPPER_BODY; returns {pmx, bones, motion}. */
    private long[] motion(int[] frames, float[] ys, int[] curve) throws Exception {
        float[][] poses = new float[frames.length][];
        for (int i = 0; i < frames.length; i++) poses[i] = new float[] {0, ys[i], 0, 0, 0, 0, 1};
        long pmx = DataFlowBridge.dfPmxLoadFile(engine, TestAssets.pmx(dir.resolve("m.pmx")).toString());
        long vmd = DataFlowBridge.dfVmdLoadFile(engine, TestAssets.vmd(dir.resolve("m.vmd"), TestAssets.UPPER_BODY, frames, poses, curve).toString());
        return new long[] {pmx, DataFlowBridge.dfBoneBufferCreate(pmx), DataFlowBridge.dfMotionCtxCreate(pmx, vmd)};
    }

    private static float upperBodyY(long bones) {
        float[] pos = new float[2 * 3];
        DataFlowBridge.dfBoneBufferCopyLocalPositions(bones, pos, 2);
        return pos[4];
    }

    @Test
    void keyFramesInterpolateAlongTheirBezierCurve() throws Exception {
        // x(s) = s^3, y(s) = 1 - (1 - s)^3: at u = 1/8, s = 1/2 and the curve gives 7/8 of the way
        long[] m = motion(new int[] {0, 8}, new float[] {0, 8}, new int[] {0, 127, 0, 127});
        DataFlowBridge.dfMotionEvaluate(m[2], 1f, m[1], 0);
        assertEquals(7f, upperBodyY(m[1]), 0.01f);
    }

    @Test
    void loopingWrapsAtTheLastKeyAndOtherwiseHoldsIt() throws Exception {
        long[] m = motion(new int[] {0, 30}, new float[] {0, 3}, null);
        DataFlowBridge.dfMotionCtxSetLoop(m[2], 1);
        DataFlowBridge.dfMotionEvaluate(m[2], 40f, m[1], 0);
        assertEquals(10f, DataFlowBridge.dfMotionCtxGetFrame(m[2]), 1e-4f);
        assertEquals(1f, upperBodyY(m[1]), 1e-4f);

        DataFlowBridge.dfMotionCtxSetLoop(m[2], 0);
        DataFlowBridge.dfMotionEvaluate(m[2], 40f, m[1], 0);
        assertEquals(30f, DataFlowBridge.dfMotionCtxGetFrame(m[2]), 1e-4f);
        assertEquals(3f, upperBodyY(m[1]), 1e-4f);
    }

    @Test
    void worldTransformsFollowTheParentChainAndSkinTheMesh() throws Exception {
        long pmx = DataFlowBridge.dfPmxLoadFile(engine, TestAssets.pmx(dir.resolve("m.pmx")).toString());
        long bones = DataFlowBridge.dfBoneBufferCreate(pmx), verts = DataFlowBridge.dfVertexBufferCreate(pmx);
        float s = (float) Math.sqrt(0.5);
        DataFlowBridge.dfBoneBufferSetLocalRotation(bones, 1, 0, 0, s, s);   // upper body: 90 degrees about z
        DataFlowBridge.dfBoneBufferSetLocalPosition(bones, 0, 2, 0, 0);      // centre: moved 2 along x
        DataFlowBridge.dfBonesComputeWorld(bones, pmx);
        DataFlowBridge.dfBonesComputeSkin(bones, pmx);
        DataFlowBridge.dfSkinVertices(pmx, bones, verts);

        float[] world = new float[3 * 3];
        DataFlowBridge.dfBoneBufferCopyWorldPositions(bones, world, 3);
        assertEquals(2f - 3f, world[6], 1e-5f);   // head: 3 above its parent, turned to -x
        assertEquals(12f, world[7], 1e-5f);
        ByteBuffer out = ByteBuffer.allocateDirect(4 * 32).order(ByteOrder.nativeOrder());
        DataFlowBridge.dfCopyInterleavedVertsToBuffer(pmx, verts, out, 4);
        assertEquals(-1f, out.getFloat(2 * 32), 1e-5f);         // vertex 2 rides on the head
        assertEquals(12f, out.getFloat(2 * 32 + 4), 1e-5f);
        assertEquals(-1f, out.getFloat(2 * 32 + 20), 1e-5f);    // its normal (0,0,-1) is unchanged by a z turn
    }

    @Test
    void groupMorphDrivesItsVertexMorph() throws Exception {
        long pmx = DataFlowBridge.dfPmxLoadFile(engine, TestAssets.pmx(dir.resolve("m.pmx")).toString());
        long morphs = DataFlowBridge.dfMorphBufferCreate(pmx), verts = DataFlowBridge.dfVertexBufferCreate(pmx);
        DataFlowBridge.dfMorphBufferSetWeight(morphs, 1, 0.5f);   // "grp" = 1.0 x "あ"
        DataFlowBridge.dfMorphsApply(pmx, morphs, verts);
        ByteBuffer out = ByteBuffer.allocateDirect(4 * 6 * 4).order(ByteOrder.nativeOrder());
        DataFlowBridge.dfCopyMorphedSoAToBuffer(verts, out, 4);
        assertEquals(15.5f, out.getFloat((4 + 2) * 4), 1e-5f);   // py plane, vertex 2
    }

    @Test
    void missingModelGivesNoHandleAndTheNodesError() {
        String missing = dir.resolve("none.pmx").toString();
        assertEquals(0L, DataFlowBridge.dfPmxLoadFile(engine, missing));
        Graph g = new Graph();
        PmxModelNode node = new PmxModelNode();
        node.modelPath = missing;
        g.addNode(node);
        FrameContext ctx = new FrameContext();
        ctx.enginePtr = engine;
        new GraphExecutor(g).init(ctx);
        assertEquals(NodeStatus.ERROR, node.getStatus());
        assertEquals("Failed to load: " + missing, node.getErrorMessage());
    }
}
