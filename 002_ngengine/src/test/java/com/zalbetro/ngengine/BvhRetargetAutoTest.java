package com.zalbetro.ngengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.NodeEditorUI;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphSerializer;
import com.zalbetro.ngengine.nodes.math.FloatConstantNode;
import com.zalbetro.ngengine.nodes.mm.Mmdb3ClipPlayerNode;
import com.zalbetro.ngengine.runtime.LiveGraphManager;
import com.zalbetro.ngengine.test.BvhRetargetTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J2, Main --auto-test, below imgui: in a working folder holding the inputs the test names and a saved pipeline, Main's
 * startup loads the pipeline, the graph runs each frame and the test ticks after it until it closes the (hidden) window,
 * and the live graph is saved on exit.
 */
class BvhRetargetAutoTest {

    /** Main's auto-test start, frame loop and exit without imgui (the clip player reads no keys when windowHandle is 0). */
    public static void main(String[] args) {
        DataFlowBridge.load();
        FrameContext ctx = new FrameContext();
        ctx.enginePtr = DataFlowBridge.dfEngineCreate();
        if (!glfwInit()) throw new IllegalStateException("GLFW init failed");
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        long window = glfwCreateWindow(64, 64, "auto-test", 0, 0);
        LiveGraphManager manager = new LiveGraphManager();
        NodeEditorUI editorUI = new NodeEditorUI(Main.createPalette());
        editorUI.loadStartupPipeline(manager, ctx);
        BvhRetargetTest test = new BvhRetargetTest();
        while (!glfwWindowShouldClose(window)) {
            ctx.dt = 0.1f;
            ctx.totalTime += ctx.dt;
            ctx.put("modelHandle", null);
            manager.executeFrame(ctx);
            test.tick(ctx, manager, editorUI, window);
        }
        editorUI.saveOnExit(manager);
        System.exit(test.getExitCode());
    }

    @Test
    void autoTestPosesTheClipAndDumpsTheBones(@TempDir Path dir) throws Exception {
        TestAssets.pmx(dir.resolve("assets/pmx_models/ゆかりver7/ゆかりver7.pmx"));
        Path work = dir.resolve("work");
        Path db = TestAssets.mmdb3(work.resolve("D:/JaltaLixModProject/JaltaLixReborn/data/database.mmdb3"));
        Files.writeString(db.resolveSibling("database.mmdb3.json"),
                "{\"clips\": [{\"name\": \"idle\", \"tag\": \"idle\"}, {\"name\": \"walk1_subject1\", \"tag\": \"walk\"}]}");
        Graph saved = new Graph();
        saved.addNode(new FloatConstantNode());
        GraphSerializer.saveToFile(saved, work.resolve("ngengine_pipeline.json").toString());
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), BvhRetargetAutoTest.class.getName())
                .directory(work.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("[Startup] Loaded saved pipeline"), out);
        assertTrue(out.contains("Found clip 'walk1_subject1' at index 1"), out);
        assertTrue(out.contains("=== PASS ==="), out);
        String dump = Files.readString(work.resolve("bone_dump.txt"));
        assertTrue(dump.startsWith("=== BONE DUMP ==="), dump);
        assertTrue(dump.contains(TestAssets.HEAD), dump);
        assertTrue(Files.readString(work.resolve("ngengine_pipeline.json")).contains(Mmdb3ClipPlayerNode.class.getName()));
    }
}
