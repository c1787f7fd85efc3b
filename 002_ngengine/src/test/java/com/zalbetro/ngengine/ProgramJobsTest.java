/*
 * Starts the engine's programs and its model graph the way a user does, on tiny files written by
 * TestAssets. Programs run in a child JVM inside the temporary folder, and the tests assert on
 * their output and the files they leave. The graph tests build the SIMPLE_VMD preset, point it at
 * a tiny PMX and VMD, run one frame and read bone positions. One test also draws the result in a
 * hidden OpenGL window. Each graph run creates its own engine, and the test destroys it after
 * shutting the manager down.
 */
package com.zalbetro.ngengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.debug.VertexNormalLayerExportMain;
import com.zalbetro.ngengine.editor.DefaultPipelineBuilder;
import com.zalbetro.ngengine.editor.NodeEditorUI;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphSerializer;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.nodes.math.FloatConstantNode;
import com.zalbetro.ngengine.nodes.mm.Mmdb3ClipPlayerNode;
import com.zalbetro.ngengine.nodes.mm.TwoBoneIK;
import com.zalbetro.ngengine.nodes.model.ModelHandle;
import com.zalbetro.ngengine.nodes.model.PmxModelNode;
import com.zalbetro.ngengine.nodes.model.VmdMotionNode;
import com.zalbetro.ngengine.render.SimpleCamera;
import com.zalbetro.ngengine.render.SimpleRenderer;
import com.zalbetro.ngengine.runtime.LiveGraphManager;
import com.zalbetro.ngengine.test.BvhRetargetTest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL;

/** The engine's programs and its model graph, started as a user starts them, on tiny files from TestAssets. */
class ProgramJobsTest {
    /**
     * JUnit gives each test a fresh folder. Child programs use it as their working folder, and the
     * model graph reads its files from it.
     */
    @TempDir
    Path dir;

    @Test
    void normalExportWritesOneRowPerVertexWithRestMorphedAndSkinnedNormals() throws Exception {
        Path csv = dir.resolve("out/normals.csv");
        VertexNormalLayerExportMain.main(new String[] {TestAssets.pmx(dir.resolve("m.pmx")).toString(), csv.toString()});

        List<String> rows = Files.readAllLines(csv);
        // One header row plus one row per vertex of the 4-vertex PMX.
        assertEquals(1 + 4, rows.size());
        assertTrue(rows.get(0).contains("rest_nx") && rows.get(0).contains("morph_nx") && rows.get(0).contains("skin_nx"));
        // Row 0 is the header, so row 3 is vertex 2. TestAssets puts it at y 15 with normal (0, 0,
        // -1), like every vertex.
        String[] v2 = rows.get(3).split(",");
        assertEquals(15f, Float.parseFloat(v2[4]), 1e-6f);   // rest y of vertex 2
        assertEquals(-1f, Float.parseFloat(v2[8]), 1e-6f);   // rest normal z
        assertEquals(-1f, Float.parseFloat(v2[15]), 1e-6f);  // morphed normal z
        assertEquals(-1f, Float.parseFloat(v2[22]), 1e-6f);  // skinned normal z (rest pose)
    }

    @Test
    void headlessMotionMatchingAdvancesFramesAndTransitionsFromTheSearch() throws Exception {
        // The database is written under the temporary folder at this relative path, and the child
        // JVM is then started in that folder.
        TestAssets.mmdb3(dir.resolve("D:/JaltaLixModProject/JaltaLixReborn/data/database.mmdb3"));
        // The -D option comes before the class name, so it sets a system property of the child
        // JVM, not a program argument.
        String out = runProgram(dir, "-Dmm.duration=4", HeadlessMMTest.class.getName());

        // Captures the sequential-frame count and the total from the continuity report line. More
        // than 100 sequential frames shows playback advanced.
        Matcher seq = Pattern.compile("Frame Continuity \\.+ [\\d.]+% \\((\\d+)/(\\d+) sequential\\)").matcher(out);
        assertTrue(seq.find(), out);
        assertTrue(Integer.parseInt(seq.group(1)) > 100, out);
        // the walk clip ends at frame 89; the search jumps back into it
        assertTrue(out.contains("frame 89 -> 31"), out);
    }

    /** Starts a program's main class in a JVM of its own in {@code workDir}; it must exit with 0. Returns its output. */
    private static String runProgram(Path workDir, String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child sees the same classes,
        // test classes included.
        List<String> command = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        // Merging stderr into stdout puts all output into the assertion message. Reading it to the
        // end before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /**
     * Main --auto-test, below imgui: Main's start (a saved pipeline loaded), its frame loop (the graph, then the
     * test's tick, until the test closes the hidden window) and its exit (the live graph saved), in the working folder.
     * The clip player reads no keys when windowHandle is 0.
     */
    static final class AutoTestLoop {
        public static void main(String[] args) {
            // The bridge is loaded before any native call such as dfEngineCreate.
            DataFlowBridge.load();
            FrameContext ctx = new FrameContext();
            ctx.enginePtr = DataFlowBridge.dfEngineCreate();
            if (!glfwInit()) throw new IllegalStateException("GLFW init failed");
            glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
            // The window hint above keeps this 64×64 window hidden; the loop runs until the test
            // marks it to close.
            long window = glfwCreateWindow(64, 64, "auto-test", 0, 0);
            LiveGraphManager manager = new LiveGraphManager();
            NodeEditorUI editorUI = new NodeEditorUI(Main.createPalette());
            editorUI.loadStartupPipeline(manager, ctx);
            BvhRetargetTest test = new BvhRetargetTest();
            while (!glfwWindowShouldClose(window)) {
                // A fixed 0.1 s step makes each run advance the same way regardless of real time.
                ctx.dt = 0.1f;
                ctx.totalTime += ctx.dt;
                // The handle key is cleared before each frame, so any handle read after
                // executeFrame was put there by this frame's graph.
                ctx.put("modelHandle", null);
                manager.executeFrame(ctx);
                test.tick(ctx, manager, editorUI, window);
            }
            editorUI.saveOnExit(manager);
            // The test's exit code becomes the process exit code, which runProgram requires to be
            // 0.
            System.exit(test.getExitCode());
        }
    }

    @Test
    void autoTestPosesTheClipAndDumpsTheBones() throws Exception {
        // The model goes under the temporary folder, the parent of the working folder work.
        TestAssets.pmx(dir.resolve("assets/pmx_models/ゆかりver7/ゆかりver7.pmx"));
        Path work = dir.resolve("work");
        Path db = TestAssets.mmdb3(work.resolve("D:/JaltaLixModProject/JaltaLixReborn/data/database.mmdb3"));
        // The sidecar file names and tags the two clips. The output must then report
        // walk1_subject1 at index 1.
        Files.writeString(db.resolveSibling("database.mmdb3.json"),
                "{\"clips\": [{\"name\": \"idle\", \"tag\": \"idle\"}, {\"name\": \"walk1_subject1\", \"tag\": \"walk\"}]}");
        // A one-node saved pipeline gives startup something to load. After exit the file must
        // instead name Mmdb3ClipPlayerNode, showing saveOnExit wrote the live graph over it.
        Graph saved = new Graph();
        saved.addNode(new FloatConstantNode());
        GraphSerializer.saveToFile(saved, work.resolve("ngengine_pipeline.json").toString());
        String out = runProgram(work, AutoTestLoop.class.getName());

        assertTrue(out.contains("[Startup] Loaded saved pipeline"), out);
        assertTrue(out.contains("Found clip 'walk1_subject1' at index 1"), out);
        assertTrue(out.contains("=== PASS ==="), out);
        String dump = Files.readString(work.resolve("bone_dump.txt"));
        assertTrue(dump.startsWith("=== BONE DUMP ==="), dump);
        assertTrue(dump.contains(TestAssets.HEAD), dump);
        assertTrue(Files.readString(work.resolve("ngengine_pipeline.json")).contains(Mmdb3ClipPlayerNode.class.getName()));
    }

    /** The SIMPLE_VMD preset on the tiny PMX and a VMD turning UPPER_BODY 45 degrees by frame 30, one frame run. */
    /** The leg IK turns a bone from its T-pose frame onto the solved one: pointing down, solved to point along +x. */
    @Test
    void legIkTurnsTheTPoseBoneOntoTheSolvedDirection() {
        float[] q = new float[4];
        // Quaternionf takes x, y, z, w in the same order as q. Turning the down vector (0, -1, 0)
        // by the result must give x = 1.
        TwoBoneIK.computeHRot(0, -1, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, q);
        Vector3f dir = new Quaternionf(q[0], q[1], q[2], q[3]).transform(new Vector3f(0, -1, 0));
        assertEquals(1f, dir.x, 1e-5f);
    }

    private ModelHandle runModelGraph(LiveGraphManager manager, FrameContext ctx, boolean meshLinked) {
        Path pmx, vmd;
        try {
            pmx = TestAssets.pmx(dir.resolve("m.pmx"));
            // Two UPPER_BODY keys: frame 0 at rest, and frame 30 with position y +3 and quaternion
            // z = sin 22.5°, w = cos 22.5°, a 45° turn about z. null selects linear curves.
            vmd = TestAssets.vmd(dir.resolve("m.vmd"), TestAssets.UPPER_BODY, new int[] {0, 30},
                    new float[][] {{0, 0, 0, 0, 0, 0, 1}, {0, 3, 0, 0, 0, 0.38268343f, 0.9238795f}}, null);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        Graph g = DefaultPipelineBuilder.build(DefaultPipelineBuilder.Preset.SIMPLE_VMD);
        for (Node n : g.getNodes().values()) {
            if (n instanceof PmxModelNode m) m.modelPath = pmx.toString();
            if (n instanceof VmdMotionNode v) { v.motionPath = vmd.toString(); v.looping = false; }
            // Without the mesh link, the VMD node's Mesh input is left unconnected.
            if (n instanceof VmdMotionNode v && !meshLinked) g.removeLink(g.findLinkToInput(v.getId(), v.getInput("Mesh").getId()).getId());
        }
        manager.replaceDraft(g);
        ctx.enginePtr = DataFlowBridge.dfEngineCreate();
        ctx.dt = 2f;  // 60 motion frames: past the last key, the clip holds it
        // The draft must apply before executeFrame; a failed apply stops the test here.
        assertTrue(manager.applyDraft(ctx).success);
        manager.executeFrame(ctx);
        // The handle is whatever the graph's frame put into the context.
        return ctx.get("modelHandle");
    }

    @Test
    void modelGraphMovesTheBoneTheMotionMovesToTheKeyFrameValue() {
        for (boolean meshLinked : new boolean[] {true, false}) {  // the motion plays with or without the model's morphs
            LiveGraphManager manager = new LiveGraphManager();
            FrameContext ctx = new FrameContext();
            ModelHandle model = runModelGraph(manager, ctx, meshLinked);

            // Four bones times x, y, z. Indices 3 to 5 are UPPER_BODY and 6 to 8 are HEAD.
            float[] world = new float[4 * 3];
            DataFlowBridge.dfBoneBufferCopyWorldPositions(model.getBonesPtr(), world, 4);
            assertEquals(0f, world[3], 1e-5f);
            assertEquals(12f + 3f, world[4], 1e-5f);                   // rest y + key-frame y
            // HEAD rests 3 above UPPER_BODY (15 − 12). A 45° turn about z moves that offset to x =
            // −3·sin 45° ≈ −2.121.
            assertEquals(-3f * (float) Math.sin(Math.PI / 4), world[6], 1e-4f); // the head follows the 45 degree turn
            manager.shutdown();
            // Each pass shuts down its manager and engine, so the second run starts clean.
            DataFlowBridge.dfEngineDestroy(ctx.enginePtr);
        }
    }

    /** Main's viewport below imgui: the renderer (CPU skinning, as the engine has no GPU skinning) draws the model. */
    @Test
    void viewportDrawsTheModelThePmxNodeLoads() {
        assertTrue(glfwInit(), "needs a display (xvfb-run)");
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        long window = glfwCreateWindow(200, 200, "viewport", 0, 0);
        glfwMakeContextCurrent(window);
        // LWJGL needs the context made current on this thread before it creates the GL
        // capabilities; GL calls fail without them.
        GL.createCapabilities();
        SimpleRenderer renderer = new SimpleRenderer();
        assertTrue(renderer.init());
        LiveGraphManager manager = new LiveGraphManager();
        FrameContext ctx = new FrameContext();
        ModelHandle model = runModelGraph(manager, ctx, true);

        SimpleCamera camera = new SimpleCamera();
        glViewport(0, 0, 200, 200);
        glClearColor(0, 0, 0, 1);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        renderer.renderModel(model, camera.getViewMatrix(1f), camera.getProjectionMatrix(1f), camera.getEyePosition(),
                model.getEffectiveScale());
        ByteBuffer pixels = ByteBuffer.allocateDirect(200 * 200 * 4);
        glReadPixels(0, 0, 200, 200, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        int drawn = 0;
        // getInt reads big-endian by default, so R, G, B fill the high three bytes and the mask
        // drops alpha. The clear color is black, so any non-zero value is a drawn pixel.
        for (int i = 0; i < 200 * 200; i++) if ((pixels.getInt(i * 4) & 0xFFFFFF00) != 0) drawn++;  // RGB of RGBA

        assertFalse(renderer.isGpuSkinningActive());
        assertTrue(drawn > 20, "pixels drawn: " + drawn);
        // Resources are released in reverse order of creation: renderer, graph, engine, window,
        // then GLFW.
        renderer.shutdown();
        manager.shutdown();
        DataFlowBridge.dfEngineDestroy(ctx.enginePtr);
        glfwDestroyWindow(window);
        glfwTerminate();
    }
}
