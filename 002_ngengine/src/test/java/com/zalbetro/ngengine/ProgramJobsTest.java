package com.zalbetro.ngengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.debug.VertexNormalLayerExportMain;
import com.zalbetro.ngengine.editor.DefaultPipelineBuilder;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.nodes.model.ModelHandle;
import com.zalbetro.ngengine.nodes.model.PmxModelNode;
import com.zalbetro.ngengine.nodes.model.VmdMotionNode;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine's programs and its model graph, started as a user starts them, on tiny files from TestAssets. */
class ProgramJobsTest {
    @TempDir
    Path dir;

    @Test
    void normalExportWritesOneRowPerVertexWithRestMorphedAndSkinnedNormals() throws Exception {
        Path csv = dir.resolve("out/normals.csv");
        VertexNormalLayerExportMain.main(new String[] {TestAssets.pmx(dir.resolve("m.pmx")).toString(), csv.toString()});

        List<String> rows = Files.readAllLines(csv);
        assertEquals(1 + 4, rows.size());
        assertTrue(rows.get(0).contains("rest_nx") && rows.get(0).contains("morph_nx") && rows.get(0).contains("skin_nx"));
        String[] v2 = rows.get(3).split(",");
        assertEquals(15f, Float.parseFloat(v2[4]), 1e-6f);   // rest y of vertex 2
        assertEquals(-1f, Float.parseFloat(v2[8]), 1e-6f);   // rest normal z
        assertEquals(-1f, Float.parseFloat(v2[15]), 1e-6f);  // morphed normal z
        assertEquals(-1f, Float.parseFloat(v2[22]), 1e-6f);  // skinned normal z (rest pose)
    }

    @Test
    void headlessMotionMatchingAdvancesFramesAndTransitionsFromTheSearch() throws Exception {
        TestAssets.mmdb3(dir.resolve("D:/JaltaLixModProject/JaltaLixReborn/data/database.mmdb3"));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dmm.duration=4", HeadlessMMTest.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);

        Matcher seq = Pattern.compile("Frame Continuity \\.+ [\\d.]+% \\((\\d+)/(\\d+) sequential\\)").matcher(out);
        assertTrue(seq.find(), out);
        assertTrue(Integer.parseInt(seq.group(1)) > 100, out);
        // the walk clip ends at frame 89; the search jumps back into it
        assertTrue(out.contains("frame 89 -> 31"), out);
    }

    @Test
    void modelGraphMovesTheBoneTheMotionMovesToTheKeyFrameValue() {
        Path pmx, vmd;
        try {
            pmx = TestAssets.pmx(dir.resolve("m.pmx"));
            vmd = TestAssets.vmd(dir.resolve("m.vmd"), TestAssets.UPPER_BODY, new int[] {0, 30},
                    new float[][] {{0, 0, 0, 0, 0, 0, 1}, {0, 3, 0, 0, 0, 0.38268343f, 0.9238795f}}, null);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        Graph g = DefaultPipelineBuilder.build(DefaultPipelineBuilder.Preset.SIMPLE_VMD);
        for (Node n : g.getNodes().values()) {
            if (n instanceof PmxModelNode m) m.modelPath = pmx.toString();
            if (n instanceof VmdMotionNode v) { v.motionPath = vmd.toString(); v.looping = false; }
        }
        LiveGraphManager manager = new LiveGraphManager();
        manager.replaceDraft(g);
        FrameContext ctx = new FrameContext();
        ctx.enginePtr = DataFlowBridge.dfEngineCreate();
        ctx.dt = 2f;  // 60 motion frames: past the last key, the clip holds it
        assertTrue(manager.applyDraft(ctx).success);
        manager.executeFrame(ctx);

        ModelHandle model = ctx.get("modelHandle");
        float[] world = new float[4 * 3];
        DataFlowBridge.dfBoneBufferCopyWorldPositions(model.getBonesPtr(), world, 4);
        assertEquals(0f, world[3], 1e-5f);
        assertEquals(12f + 3f, world[4], 1e-5f);                   // rest y + key-frame y
        assertEquals(-3f * (float) Math.sin(Math.PI / 4), world[6], 1e-4f); // the head follows the 45 degree turn
        manager.shutdown();
        DataFlowBridge.dfEngineDestroy(ctx.enginePtr);
    }
}
