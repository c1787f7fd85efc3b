/*
 * Runs a desktop tool that opens a GLFW/OpenGL window, evaluates a live node graph every frame and
 * draws what the graph produces, with an ImGui node editor and overlays on top. run performs the
 * setup steps in a fixed order (native engine, window, ImGui, renderers, editor) and then loops
 * until the window closes, finishing with cleanup. Graph nodes and this class exchange data only
 * through the shared FrameContext: nodes store model handles, debug draw lists, match text and
 * bone pick data under string keys, and the loop reads them back to render. Mouse and key
 * callbacks feed the camera and set a pending bone pick that the overlay code consumes later in
 * the same or a following frame.
 */
package com.zalbetro.ngengine;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.NodeEditorUI;
import com.zalbetro.ngengine.editor.NodePalette;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.nodes.debug.PrintNode;
import com.zalbetro.ngengine.nodes.humanoid.Humanoid2PmxNode;
import com.zalbetro.ngengine.nodes.humanoid.Humanoid2RagdollNode;
import com.zalbetro.ngengine.nodes.humanoid.HumanoidUpdateNode;
import com.zalbetro.ngengine.nodes.humanoid.Pmx2HumanoidNode;
import com.zalbetro.ngengine.nodes.humanoid.Ragdoll2HumanoidNode;
import com.zalbetro.ngengine.nodes.math.FloatConstantNode;
import com.zalbetro.ngengine.nodes.math.SineWaveNode;
import com.zalbetro.ngengine.nodes.math.Vec3ComposeNode;
import com.zalbetro.ngengine.nodes.mm.MM3RuntimeNode;
import com.zalbetro.ngengine.nodes.mm.MMRuntimeNode;
import com.zalbetro.ngengine.nodes.mm.Mm3ToHumanoidNode;
import com.zalbetro.ngengine.nodes.mm.Mmdb3ClipPlayerNode;
import com.zalbetro.ngengine.nodes.mm.Mmdb3DatabaseNode;
import com.zalbetro.ngengine.nodes.mm.MmpakDatabaseNode;
import com.zalbetro.ngengine.nodes.mm.SimInputNode;
import com.zalbetro.ngengine.nodes.mm.TrajectorySimNode;
import com.zalbetro.ngengine.nodes.model.ModelHandle;
import com.zalbetro.ngengine.nodes.model.ModelUpdateNode;
import com.zalbetro.ngengine.nodes.model.PmxModelNode;
import com.zalbetro.ngengine.nodes.model.RenderOutputNode;
import com.zalbetro.ngengine.nodes.model.VmdMotionNode;
import com.zalbetro.ngengine.nodes.physics.PdControllerNode;
import com.zalbetro.ngengine.nodes.physics.PhysicsWorldNode;
import com.zalbetro.ngengine.nodes.physics.PmxSkel2RBNode;
import com.zalbetro.ngengine.nodes.physics.RB2PmxSkelNode;
import com.zalbetro.ngengine.nodes.render.ClipFeatureRenderNode;
import com.zalbetro.ngengine.nodes.render.DebugRenderBonesNode;
import com.zalbetro.ngengine.nodes.render.DebugRenderHumanoidNode;
import com.zalbetro.ngengine.nodes.render.DebugRenderPhysicsNode;
import com.zalbetro.ngengine.nodes.render.TrajectoryRenderNode;
import com.zalbetro.ngengine.render.DebugDrawList;
import com.zalbetro.ngengine.render.DebugRenderer;
import com.zalbetro.ngengine.render.SimpleCamera;
import com.zalbetro.ngengine.render.SimpleRenderer;
import com.zalbetro.ngengine.runtime.LiveGraphManager;
import com.zalbetro.ngengine.test.BvhRetargetTest;
import com.zalbetro.ngengine.util.AssetScanner;

import imgui.ImDrawList;
import imgui.ImFont;
import imgui.ImFontAtlas;
import imgui.ImFontConfig;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.gl3.ImGuiImplGl3;
import imgui.glfw.ImGuiImplGlfw;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.system.MemoryUtil.NULL;

/**
 * Application entry point for the MMD Node Graph Engine.
 *
 * Orchestrates the main loop:
 *   1. Create native engine (DataFlowEngine)
 *   2. Init GLFW window + ImGui
 *   3. Init NodeEditorUI + LiveGraphManager
 *   4. Per-frame: execute graph → render → editor UI → GL swap
 */
public final class Main {

    /** Base font for UI text. */
    private static final String SEGOE_UI_PATH = "C:\\Windows\\Fonts\\segoeui.ttf";
    /** Font merged in for Japanese / CJK glyphs. */
    private static final String MSGOTHIC_PATH = "C:\\Windows\\Fonts\\msgothic.ttc";
    /**
     * Pixel size used for both the base font and the merged CJK font, so merged glyphs line up
     * with the Latin text.
     */
    private static final float FONT_SIZE = 16.0f;
    /**
     * Kept only so hasArg can look for command-line flags after construction.
     */
    private final String[] args;
    /**
     * Non-null only when --auto-test is passed; it is then ticked every frame and its exit code
     * decides the process exit status in run.
     */
    private BvhRetargetTest bvhRetargetTest;

    public static void main(String[] args) {
        // The instance holds all window, ImGui and renderer state, so main only constructs it and
        // hands control to run.
        new Main(args).run();
    }

    private Main(String[] args) { this.args = args; }

    /**
     * GLFW window handle; stays 0 until initWindow succeeds, which cleanup checks before
     * destroying it.
     */
    private long window;
    /**
     * The two ImGui backends are created eagerly but only bound to the window and GL context in
     * initImGui, and each frame both must start before ImGui.newFrame.
     */
    private final ImGuiImplGlfw imguiGlfw = new ImGuiImplGlfw();
    private final ImGuiImplGl3  imguiGl3  = new ImGuiImplGl3();

    /**
     * Built in initEditor; cleanup null-checks it because setup can throw before it is assigned.
     */
    private NodeEditorUI    editorUI;
    private LiveGraphManager graphManager;
    /**
     * Shared blackboard for one frame: Main writes dt, totalTime and handles, the graph writes its
     * outputs under keys such as modelHandle and debugDraw, and the loop reads them back after
     * executeFrame.
     */
    private final FrameContext frameCtx = new FrameContext();

    private SimpleRenderer renderer;
    private DebugRenderer  debugRenderer;
    private SimpleCamera   camera;

    /**
     * Native engine pointer from dfEngineCreate; it stays 0 when the native library fails to load,
     * and that 0 is still copied into frameCtx.
     */
    private long enginePtr;
    /**
     * Decides both the Model Info panel text and whether cleanup calls dfEngineDestroy.
     */
    private boolean nativeAvailable;

    /**
     * GLFW time of the previous frame, first set at the end of initEditor so the first frame's dt
     * measures from there.
     */
    private double lastTime;

    /** Frame counter for the main loop. */
    private int mainDebugFrame_;

    // ---- Reusable matrices ----
    private final Matrix4f view = new Matrix4f();
    private final Matrix4f proj = new Matrix4f();

    // ---- Bone name overlay state ----
    /** Currently selected PMX bone index (-1 = none). */
    private int selectedBoneIndex = -1;
    /** Currently selected humanoid role index (-1 = none). */
    private int selectedHumanoidRole = -1;
    /** True when user just clicked and we should attempt bone pick this frame. */
    private boolean boneClickPending = false;

    /**
     * The order matters: the GL context from initWindow must exist before the ImGui GL backend and
     * the renderers create GPU objects, and the editor needs the window handle and engine pointer.
     */
    private void run() {
        initNative();
        initWindow();
        initImGui();
        initRenderer();
        initEditor();
        loop();
        // The test's exit code is read before cleanup tears down the graph and window it observed.
        int exitCode = bvhRetargetTest != null ? bvhRetargetTest.getExitCode() : 0;
        cleanup();
        if (bvhRetargetTest != null) {
            // System.exit is used only in auto-test mode; a normal run simply returns from main
            // after cleanup.
            System.exit(exitCode);
        }
    }

    private void initNative() {
        // Throwable is caught, not just Exception, so a missing native library or link error still
        // lets the editor start without model support.
        try {
            DataFlowBridge.load();
            enginePtr = DataFlowBridge.dfEngineCreate();
            // A zero pointer is turned into an exception so it takes the same fallback path as a
            // load failure.
            if (enginePtr == 0) throw new RuntimeException("dfEngineCreate failed");
            nativeAvailable = true;
            System.out.println("[Main] DataFlowEngine created");
        } catch (Throwable t) {
            nativeAvailable = false;
            System.out.println("[Main] Native bridge not available: " + t.getMessage());
            System.out.println("[Main] Node editor will work, but model nodes require native DLLs.");
        }
    }

    private void initWindow() {
        // The error callback is set before glfwInit so init failures are printed; cleanup later
        // frees it.
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) throw new IllegalStateException("Failed to initialize GLFW");

        // A 4.3 core context is tried first; if creation fails the hints are reset and a 3.3 core
        // context is tried, and both satisfy the "#version 330 core" shader version given to the
        // ImGui GL backend.
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 4);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);

        window = glfwCreateWindow(1600, 900, "MMD Node Graph Engine", NULL, NULL);
        if (window == NULL) {
            glfwDefaultWindowHints();
            glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
            glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
            glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
            window = glfwCreateWindow(1600, 900, "MMD Node Graph Engine", NULL, NULL);
        }
        // Reached only when both context versions were refused.
        if (window == NULL) throw new IllegalStateException("Failed to create GLFW window");

        glfwMakeContextCurrent(window);
        // A swap interval of 1 ties glfwSwapBuffers to the display refresh, which paces the main
        // loop.
        glfwSwapInterval(1);

        // These callbacks use camera, which is assigned in initRenderer; events are first
        // delivered by glfwPollEvents inside loop, after that assignment.
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
            // Escape only raises the close flag; the loop sees it at the top of the next iteration
            // and exits normally into cleanup.
            if (key == GLFW_KEY_ESCAPE && action == GLFW_PRESS) glfwSetWindowShouldClose(w, true);
            if (key == GLFW.GLFW_KEY_F5 && action == GLFW.GLFW_PRESS) {
                camera.toggleFreeMode();
            }
        });
        glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
            // Mouse presses over an ImGui window go only to the UI, so clicking the editor neither
            // moves the camera nor starts a bone pick.
            if (!ImGui.getIO().getWantCaptureMouse()) {
                if (button == GLFW_MOUSE_BUTTON_LEFT && action == GLFW_PRESS)
                    boneClickPending = true;
                camera.onMouseButton(button, action);
            }
        });
        // Cursor movement is forwarded without the ImGui capture check, unlike buttons and scroll.
        glfwSetCursorPosCallback(window, (w, x, y) -> camera.onMouseMove(x, y));
        glfwSetScrollCallback(window, (w, xoff, yoff) -> {
            if (!ImGui.getIO().getWantCaptureMouse()) camera.onScroll(yoff);
        });

        glfwShowWindow(window);
        // GL.createCapabilities must follow glfwMakeContextCurrent, because LWJGL binds GL
        // functions for the current context.
        GL.createCapabilities();
    }

    private void initImGui() {
        ImGui.createContext();
        final ImGuiIO io = ImGui.getIO();
        io.addConfigFlags(imgui.flag.ImGuiConfigFlags.NavEnableKeyboard);
        // ImGui stores window layout in this file name, resolved against the working directory.
        io.setIniFilename("ngengine_imgui.ini");

        initFonts(io);
        // Called after initWindow has installed its callbacks; with installCallbacks true the
        // backend sets its own GLFW callbacks, which also forward to those set earlier.
        imguiGlfw.init(window, true);
        imguiGl3.init("#version 330 core");
    }

    private void initFonts(ImGuiIO io) {
        final ImFontAtlas atlas = io.getFonts();
        // The Japanese glyph ranges are requested from the same atlas that the merged font is
        // added to.
        final short[] japaneseRanges = atlas.getGlyphRangesJapanese();

        // Base font (Latin).
        ImFont base = null;
        if (Files.exists(Paths.get(SEGOE_UI_PATH))) {
            // addFontFromFileTTF may return null, so a null result also falls through to the
            // built-in default font.
            base = atlas.addFontFromFileTTF(SEGOE_UI_PATH, FONT_SIZE);
        }
        if (base == null) {
            base = atlas.addFontDefault();
        }

        // Merge a CJK font so Japanese labels render correctly.
        if (Files.exists(Paths.get(MSGOTHIC_PATH))) {
            final ImFontConfig cjkCfg = new ImFontConfig();
            // Merge mode adds the CJK glyphs into the most recently added font, so this must run
            // after the base font is added.
            cjkCfg.setMergeMode(true);
            atlas.addFontFromFileTTF(MSGOTHIC_PATH, FONT_SIZE, cjkCfg, japaneseRanges);
            // The config is only read while adding the font, so its native memory is released
            // right after.
            cjkCfg.destroy();
        } else {
            System.out.println("[Main] Warning: msgothic.ttc not found, Japanese glyphs may be incomplete.");
        }

        if (base != null) {
            // Makes the base font, which now also carries the merged CJK glyphs, the font ImGui
            // uses by default.
            io.setFontDefault(base);
        }
    }

    private void initRenderer() {
        camera = new SimpleCamera();
        renderer = new SimpleRenderer();
        // A failed init is only logged, so the loop still runs and calls render on the same
        // renderer.
        if (!renderer.init()) System.err.println("[Main] Failed to initialize renderer");

        // Initialize debug renderer (for skeleton/physics visualization)
        debugRenderer = new DebugRenderer();
        if (!debugRenderer.init()) System.err.println("[Main] Failed to initialize debug renderer");
    }

    /** The node types of the editor's "add node" menu. */
    static NodePalette createPalette() {
        // Each registered class becomes an entry in the editor's add-node menu; a node type that
        // is not registered here cannot be created from the menu.
        NodePalette palette = new NodePalette();
        palette.register(FloatConstantNode.class);
        palette.register(SineWaveNode.class);
        palette.register(Vec3ComposeNode.class);
        palette.register(PrintNode.class);
        palette.register(PmxModelNode.class);
        palette.register(VmdMotionNode.class);
        palette.register(ModelUpdateNode.class);
        palette.register(RenderOutputNode.class);
        // Physics nodes
        palette.register(PdControllerNode.class);
        palette.register(PhysicsWorldNode.class);
        palette.register(PmxSkel2RBNode.class);
        palette.register(RB2PmxSkelNode.class);
        // Humanoid pipeline nodes
        palette.register(Humanoid2PmxNode.class);
        palette.register(Pmx2HumanoidNode.class);
        palette.register(Humanoid2RagdollNode.class);
        palette.register(Ragdoll2HumanoidNode.class);
        palette.register(HumanoidUpdateNode.class);
        // MM AI nodes
        palette.register(MmpakDatabaseNode.class);
        palette.register(MMRuntimeNode.class);
        palette.register(Mmdb3DatabaseNode.class);
        palette.register(MM3RuntimeNode.class);
        palette.register(Mmdb3ClipPlayerNode.class);
        palette.register(Mm3ToHumanoidNode.class);
        palette.register(TrajectorySimNode.class);
        palette.register(SimInputNode.class);
        // Debug render nodes
        palette.register(TrajectoryRenderNode.class);
        palette.register(ClipFeatureRenderNode.class);
        palette.register(DebugRenderBonesNode.class);
        palette.register(DebugRenderPhysicsNode.class);
        palette.register(DebugRenderHumanoidNode.class);
        return palette;
    }

    private void initEditor() {
        // Scan the asset directory
        AssetScanner.scan("../assets");

        // The palette is built before the editor so its menu is complete when init runs.
        editorUI = new NodeEditorUI(createPalette());
        editorUI.init();

        // The manager is created empty; the startup pipeline loaded below fills it.
        graphManager = new LiveGraphManager();

        // Pre-populate FrameContext with window and engine handles
        frameCtx.windowHandle = window;
        // The handles are stored before loadStartupPipeline, which receives frameCtx, so nodes
        // created during loading can already reach the window and the engine.
        frameCtx.enginePtr = enginePtr;

        // lastTime is set before the pipeline loads; if loading takes, say, 2 s, the first frame's
        // dt is 2.0 and the 0.1 clamp in loop cuts it to 0.1.
        lastTime = glfwGetTime();

        final String title = "MMD Node Graph Engine (DataFlow)";
        glfwSetWindowTitle(window, title);

        // Load the startup pipeline
        editorUI.loadStartupPipeline(graphManager, frameCtx);

        // Auto-test mode: activated by --auto-test command-line argument.
        if (hasArg("--auto-test")) {
            bvhRetargetTest = new BvhRetargetTest();
            System.out.println("[Main] Auto-test mode enabled");
        }

        System.out.println("[Main] Node Graph Engine initialized");
    }

    /**
     * Compares each argument exactly and case-sensitively, so "--auto-test=1" or "--AUTO-TEST" do
     * not match; with no arguments it returns false.
     */
    private boolean hasArg(final String flag) {
        for (final String arg : args) {
            if (flag.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    // =========================================================================
    // Main loop
    // =========================================================================

    private void loop() {
        // One iteration: poll input, advance time, run the graph, render the scene and debug
        // draws, build and draw the ImGui frame, then swap buffers.
        while (!glfwWindowShouldClose(window)) {
            glfwPollEvents();

            double now = glfwGetTime();
            float dt = (float) (now - lastTime);
            lastTime = now;
            // Capping dt stops a long stall from becoming a huge time step for the graph; a 0.25 s
            // frame is advanced as 0.1 s.
            if (dt > 0.1f) dt = 0.1f;

            frameCtx.dt = dt;
            frameCtx.totalTime += dt;

            // Update camera
            camera.update(dt, window);
            // Nodes can read this flag to know the camera is in free mode.
            frameCtx.put("freeCamActive", camera.isFreeMode());

            // Clear per-frame model handle
            frameCtx.put("modelHandle", null);

            // 1. Execute the node graph pipeline
            graphManager.executeFrame(frameCtx);

            // 1b. Auto-test runner ticks after the graph has executed.
            if (bvhRetargetTest != null) {
                // Runs after executeFrame so the test sees this frame's graph outputs.
                bvhRetargetTest.tick(frameCtx, graphManager, editorUI, window);
            }

            // 2. Update view/projection matrices
            int[] fbW = {0};
            int[] fbH = {0};
            glfwGetFramebufferSize(window, fbW, fbH);

            // A zero-size framebuffer, as when the window is minimised, skips all drawing and the
            // ImGui frame, but buffers are still swapped.
            if (fbW[0] > 0 && fbH[0] > 0) {
                glViewport(0, 0, fbW[0], fbH[0]);
                glClearColor(0.12f, 0.12f, 0.15f, 1.0f);
                glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
                glEnable(GL_DEPTH_TEST);

                // Example: a 1600x900 framebuffer gives aspect 1.78, which both matrices use.
                float aspect = (float) fbW[0] / fbH[0];
                Matrix4f viewMat = camera.getViewMatrix(aspect);
                Matrix4f projMat = camera.getProjectionMatrix(aspect);
                float[] eye = camera.getEyePosition();

                // 3. Render scene
                renderer.renderGrid(viewMat, projMat);

                // Render model if available (from node context)
                ModelHandle handle = (ModelHandle) frameCtx.get("modelHandle");
                if (handle != null && handle.isModelValid()) {
                    // The handle's effective scale is passed separately from the view and
                    // projection matrices.
                    renderer.renderModel(handle, viewMat, projMat, eye, handle.getEffectiveScale());
                }

                // Render debug draw list (if any debug-draw nodes are in the graph)
                DebugDrawList debugDraw = (DebugDrawList) frameCtx.get("debugDraw");
                if (debugDraw != null && debugDraw.hasData()) {
                    debugRenderer.render(debugDraw, viewMat, projMat);
                    // A list is cleared only after it is drawn, so graph nodes start the next
                    // frame with an empty list; lists without data are left untouched.
                    debugDraw.clear();
                }
                mainDebugFrame_++;

                // Render trajectory debug draw list (MM pipeline)
                DebugDrawList trajDraw = (DebugDrawList) frameCtx.get("trajectoryDraw");
                if (trajDraw != null && trajDraw.hasData()) {
                    debugRenderer.render(trajDraw, viewMat, projMat);
                    trajDraw.clear();
                }

                // Render clip feature / sim debug draw list (MM pipeline)
                DebugDrawList clipFeatDraw = (DebugDrawList) frameCtx.get("clipFeatureDraw");
                if (clipFeatDraw != null && clipFeatDraw.hasData()) {
                    debugRenderer.render(clipFeatDraw, viewMat, projMat);
                    clipFeatDraw.clear();
                }

                // 4. Render ImGui - camera gizmo + node editor + info panels
                imguiGlfw.newFrame();
                imguiGl3.newFrame();
                ImGui.newFrame();

                // Draw camera orientation gizmo (bottom-left corner)
                renderCameraGizmo(viewMat);

                // The editor is drawn after the gizmo and before the overlays, and it gets both
                // the graph manager and frameCtx.
                editorUI.render(graphManager, frameCtx);

                // Model info overlay
                renderModelInfoOverlay(handle);

                // MM3 match info (top-left)
                renderMM3MatchOverlay();

                // Free camera mode indicator (top-right)
                renderFreeCameraHUD();

                // Bone name / position labels overlay (foreground draw list)
                renderBoneNameOverlay(viewMat, projMat, fbW[0], fbH[0]);

                // ImGui.render only finalises draw data; renderDrawData then issues the GL calls
                // over the scene drawn above.
                ImGui.render();
                imguiGl3.renderDrawData(ImGui.getDrawData());
            }

            // Swapping happens even when drawing was skipped, so a minimised window still runs its
            // graph each iteration with vsync pacing.
            glfwSwapBuffers(window);
        }
    }

    // =========================================================================
    // Camera gizmo (UE-style corner orientation indicator)
    // =========================================================================

    /**
     * Renders a small 3-axis orientation gizmo in the bottom-left corner.
     * Uses the view matrix to determine camera-relative axis directions.
     * X=red, Y=green, Z=blue with axis lines from center.
     */
    private void renderCameraGizmo(Matrix4f viewMat) {
        // The display height anchors the gizmo to the bottom edge; with size 100 and margin 16 its
        // centre sits at x 66 and 66 px above the bottom.
        float displayH = ImGui.getIO().getDisplaySizeY();
        final int size = 100;          // gizmo square size
        final int margin = 16;         // distance from screen edge
        // 0.32 of 100 gives 32 px axis lines; labels sit 14 px beyond the tip, at 46 px from the
        // centre.
        final float axisLen = size * 0.32f;  // axis line length
        final float arrowSize = 8;

        final float cx = margin + size / 2.0f;   // center px from left
        final float cy = displayH - margin - size / 2.0f; // center py from top

        // Each world axis rotated into camera space (view matrix columns 0-2):
        // x/y give the on-screen direction, z the depth.
        float[][] axes = {
            // {x, y, z, r, g, b}
            { viewMat.m00(), viewMat.m01(), viewMat.m02(), 1.0f, 0.3f, 0.3f }, // X
            { viewMat.m10(), viewMat.m11(), viewMat.m12(), 0.3f, 1.0f, 0.3f }, // Y
            { viewMat.m20(), viewMat.m21(), viewMat.m22(), 0.4f, 0.4f, 1.0f }, // Z
        };
        final String[] labels = { "X", "Y", "Z" };
        // Starts in X, Y, Z order and is reordered below so axes are drawn by ascending
        // camera-space z.
        final int[] order = { 0, 1, 2 }; // draw order: far → near for depth sorting

        // Sort by Z (depth) so closer axes render on top
        // Simple bubble for 3 items
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2 - i; j++) {
                // axes[i][2] is cam.Z — lower = farther = drawn first
                if (axes[order[j]][2] > axes[order[j + 1]][2]) {
                    // Two passes of adjacent swaps fully sort three entries; example z values 0.5,
                    // -0.7, 0.2 for X, Y, Z give order Y, Z, X.
                    int tmp = order[j]; order[j] = order[j + 1]; order[j + 1] = tmp;
                }
            }

        final ImDrawList fg = ImGui.getForegroundDrawList();

        // Background circle
        fg.addCircleFilled(cx, cy, size / 2.0f, 0x30000000, 32); // semi-transparent dark circle

        // Axis lines
        for (int idx : order) {
            float sx = axes[idx][0];    // screen X direction
            float sy = axes[idx][1];    // screen Y direction (positive = up)
            float tipX = cx + sx * axisLen;
            // Camera-space y points up while ImGui screen y points down, so y is subtracted; an
            // axis pointing straight up ends 32 px above centre.
            float tipY = cy - sy * axisLen;  // flip Y for ImGui

            int col = packColor(axes[idx][3], axes[idx][4], axes[idx][5], 1.0f);
            fg.addLine(cx, cy, tipX, tipY, col, 2.5f);

            // Arrowhead
            float dx = tipX - cx, dy = tipY - cy;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // An axis pointing straight at or away from the camera projects to nearly zero length,
            // so its arrowhead and label are skipped to avoid dividing by zero.
            if (len > 0.01f) {
                float nx = dx / len, ny = dy / len;
                float px = -ny, py = nx; // perpendicular
                // The arrow base lies 8 px back from the tip along the axis, and its two corners
                // are 3.2 px to either side along the perpendicular.
                float bx = tipX - nx * arrowSize, by = tipY - ny * arrowSize;
                fg.addTriangleFilled(tipX, tipY,
                    bx + px * arrowSize * 0.4f, by + py * arrowSize * 0.4f,
                    bx - px * arrowSize * 0.4f, by - py * arrowSize * 0.4f, col);
            }

            // Label
            if (len > 0.01f) {
                float lnx = dx / len, lny = dy / len;
                // Label offsets of 4 and 7 px roughly centre the glyph on the point past the tip.
                fg.addText(cx + lnx * (axisLen + 14) - 4, cy + lny * (axisLen + 14) - 7,
                    col, labels[idx]);
            }
        }

        // Center dot
        fg.addCircleFilled(cx, cy, 3, 0xFFAAAAAA, 12);
    }

    /** Pack RGBA float [0,1] into ImGui's ABGR int. */
    private static int packColor(float r, float g, float b, float a) {
        // Each channel is scaled to 0..255 and capped at 255; values below 0 are not raised.
        // Example: r 1.0, g 0.3, b 0.3, a 1.0 give 255, 76, 76, 255, packed with alpha in the top
        // byte and red in the lowest.
        int ri = Math.min(255, (int) (r * 255));
        int gi = Math.min(255, (int) (g * 255));
        int bi = Math.min(255, (int) (b * 255));
        int ai = Math.min(255, (int) (a * 255));
        return (ai << 24) | (bi << 16) | (gi << 8) | ri;
    }

    /**
     * Shows one of three states: native bridge missing, a valid model with its counts and skinning
     * path, or setup hints when no model is loaded.
     */
    private void renderModelInfoOverlay(ModelHandle handle) {
        ImGui.begin("Model Info");

        if (!nativeAvailable) {
            ImGui.textColored(1.0f, 0.3f, 0.3f, 1.0f, "Native bridge not loaded");
            ImGui.text("Model nodes require dataflow_engine.dll");
        } else if (handle != null && handle.isModelValid()) {
            ImGui.textColored(0.3f, 1.0f, 0.3f, 1.0f, "Model: " + handle.getModelNameLocal());
            ImGui.text("Bones: " + handle.getBoneCount());
            ImGui.text("Vertices: " + handle.getVertexCount());
            ImGui.text("Materials: " + handle.getMaterialCount());
            // The skinning line reports the renderer's state, which is taken as applying to the
            // model shown.
            if (renderer.isGpuSkinningActive()) {
                ImGui.textColored(0.3f, 0.8f, 1.0f, 1.0f,
                                  String.format("GPU Skinning: %.0f us", renderer.getGpuSkinningUs()));
            } else {
                ImGui.textColored(1.0f, 0.8f, 0.3f, 1.0f, "CPU Skinning (fallback)");
            }
        } else {
            ImGui.textColored(0.6f, 0.6f, 0.6f, 1.0f, "No model loaded");
            ImGui.text("Create PMX Model -> VMD Motion -> Model Update nodes");
            ImGui.text("Set paths and click Apply");
        }

        // end is reached on every path, keeping begin and end paired even when the window is
        // collapsed.
        ImGui.end();
    }

    /** Draws the MM3 match info overlay at top-left. */
    private void renderMM3MatchOverlay() {
        // The text is written by graph nodes; without the key this frame nothing is drawn.
        final String info = (String) frameCtx.get("mm3MatchInfo");
        if (info == null) return;
        final imgui.ImDrawList fg = imgui.ImGui.getForegroundDrawList();
        final float x = 12.0f, y = 12.0f;
        // The text is drawn twice, first offset by 1 px in a translucent dark colour, to give a
        // shadow that keeps it readable over the scene.
        fg.addText(x + 1, y + 1, 0xAA000000, info);
        fg.addText(x, y, 0xFFFFFFFF, info);
    }

    private void renderFreeCameraHUD() {
        // The HUD exists only while the camera is in free mode, toggled with F5 in the key
        // callback.
        if (!camera.isFreeMode()) return;

        final ImDrawList fg = ImGui.getForegroundDrawList();
        final float displayW = ImGui.getIO().getDisplaySizeX();
        final float margin = 12.0f;

        String[] lines = {
            "[Free Camera]  F5: Exit",
            "WASD: Move   Space/C: Up/Down",
            "Shift: Fast  Ctrl: Slow",
            "Right-drag: Rotate  Scroll: Speed",
            String.format("Speed: %.1f m/s", camera.getFreeMoveSpeed())
        };

        // Calculate background rect width based on longest line
        float charW = 7.5f;
        float maxW = 0;
        // Width is estimated at 7.5 px per character instead of measured; a 30-character line
        // gives 225 px, so the box is right-aligned 12 px from the right edge.
        for (String l : lines) maxW = Math.max(maxW, l.length() * charW);

        float x = displayW - maxW - margin;
        float y = margin;
        float lineH = 18.0f;

        // Semi-transparent background
        fg.addRectFilled(x - 6, y - 4, displayW - margin + 6,
                          y + lines.length * lineH + 4,
                          0xAA000000, 4.0f);

        int titleColor = 0xFF44DDFF;   // yellow
        int bodyColor  = 0xFFCCCCCC;   // light gray
        int speedColor = 0xFF88FF88;   // light green

        for (int i = 0; i < lines.length; i++) {
            // The first line takes the title colour, the last (the live speed) the speed colour,
            // and the rest the body colour.
            int col = (i == 0) ? titleColor : (i == lines.length - 1) ? speedColor : bodyColor;
            fg.addText(x, y + i * lineH, col, lines[i]);
        }
    }

    // =========================================================================
    // Bone name + position overlay (world-space → screen-space)
    // =========================================================================

    /** Reusable vector for world→screen projection. */
    private final Vector4f projTmp = new Vector4f();
    /** Reusable matrix for view*proj combined. */
    private final Matrix4f vpTmp = new Matrix4f();

    /**
     * Projects PMX bone world positions and humanoid bone world positions
     * to screen space and renders text labels in the foreground draw list.
     */
    private void renderBoneNameOverlay(Matrix4f viewMat, Matrix4f projMat, int fbWidth, int fbHeight) {
        // Bone pick data is published by DebugRenderBonesNode; without it the method returns
        // before consuming boneClickPending, so a click stays queued until pick data appears.
        DebugRenderBonesNode.BonePickData pickData = (DebugRenderBonesNode.BonePickData) frameCtx.get("bonePickData");
        if (pickData == null) return;
        // Stored positions are multiplied by this scale before projection so they match the scaled
        // model drawn on screen.
        float S = pickData.scale;

        // Pre-compute combined view*projection matrix
        vpTmp.set(projMat).mul(viewMat);

        // Mouse position in framebuffer pixels (for Retina)
        double[] mx = {0}, my = {0};
        glfwGetCursorPos(window, mx, my);
        int[] winW = {0}, winH = {0};
        glfwGetWindowSize(window, winW, winH);
        // GLFW reports the cursor in window coordinates; scaling by framebuffer/window size maps
        // it to pixels. Example: window 800x450, framebuffer 1600x900, cursor (100, 50) becomes
        // (200, 100).
        float scaleX = winW[0] > 0 ? (float) fbWidth / winW[0] : 1.0f;
        float scaleY = winH[0] > 0 ? (float) fbHeight / winH[0] : 1.0f;
        float cursorX = (float) mx[0] * scaleX;
        float cursorY = (float) my[0] * scaleY;

        // ---- Click-to-pick (consume boneClickPending flag) ----
        if (boneClickPending) {
            // The flag is cleared first so each click produces exactly one pick attempt.
            boneClickPending = false;
            float pickRadius = 12.0f; // screen-space pixel radius
            // Only points within 12 px count; the squared limit is 144, so a bone 5 px right and 5
            // px down (50) is a hit.
            float bestDist2 = pickRadius * pickRadius;
            int bestPmx = -1;
            int bestHumanoid = -1;

            // Check humanoid bones first (higher priority)
            if (pickData.humanoidPositions != null) {
                for (int role = 0; role < pickData.humanoidCount; role++) {
                    // Roles flagged invalid are skipped, so they can never be picked.
                    if (!pickData.humanoidValid[role]) continue;
                    float wx = pickData.humanoidPositions[role * 3] * S;
                    float wy = pickData.humanoidPositions[role * 3 + 1] * S;
                    float wz = pickData.humanoidPositions[role * 3 + 2] * S;
                    float d2 = screenDistSq(wx, wy, wz, cursorX, cursorY, fbWidth, fbHeight);
                    // A -1 from screenDistSq marks a point that could not be projected, and the d2
                    // >= 0 test rejects it.
                    if (d2 >= 0 && d2 < bestDist2) {
                        bestDist2 = d2;
                        bestHumanoid = role;
                        bestPmx = -1;
                    }
                }
            }

            // Check PMX bones
            if (pickData.pmxPositions != null && bestHumanoid < 0) {
                for (int i = 0; i < pickData.pmxCount; i++) {
                    float wx = pickData.pmxPositions[i * 3] * S;
                    float wy = pickData.pmxPositions[i * 3 + 1] * S;
                    float wz = pickData.pmxPositions[i * 3 + 2] * S;
                    float d2 = screenDistSq(wx, wy, wz, cursorX, cursorY, fbWidth, fbHeight);
                    if (d2 >= 0 && d2 < bestDist2) {
                        bestDist2 = d2;
                        bestPmx = i;
                        bestHumanoid = -1;
                    }
                }
            }

            // Both selections are overwritten, so a click that hits nothing clears any previous
            // selection.
            selectedBoneIndex = bestPmx;
            selectedHumanoidRole = bestHumanoid;
        }

        ImDrawList fg = ImGui.getForegroundDrawList();

        // ---- Draw selected PMX bone label ----
        if (selectedBoneIndex >= 0 && pickData.pmxPositions != null
                && selectedBoneIndex < pickData.pmxCount) {
            float wx = pickData.pmxPositions[selectedBoneIndex * 3] * S;
            float wy = pickData.pmxPositions[selectedBoneIndex * 3 + 1] * S;
            float wz = pickData.pmxPositions[selectedBoneIndex * 3 + 2] * S;
            float[] screen = projectToScreen(wx, wy, wz, fbWidth, fbHeight);
            if (screen != null) {
                // The label shows the bone index in brackets followed by its name, drawn with a 1
                // px dark shadow as in the match overlay.
                String name = "[" + selectedBoneIndex + "] " + pickData.pmxNames[selectedBoneIndex];
                fg.addText(screen[0] + 1, screen[1] + 1, 0xAA000000, name);
                fg.addText(screen[0], screen[1], 0xFFAAFFCC, name);
                // Small marker at bone position
                fg.addCircle(screen[0], screen[1], 8, 0xFF00FF88, 16);
            }
        }

        // ---- Draw selected humanoid bone label ----
        if (selectedHumanoidRole >= 0 && pickData.humanoidPositions != null
                && selectedHumanoidRole < pickData.humanoidCount
                && pickData.humanoidValid[selectedHumanoidRole]) {
            float wx = pickData.humanoidPositions[selectedHumanoidRole * 3] * S;
            float wy = pickData.humanoidPositions[selectedHumanoidRole * 3 + 1] * S;
            float wz = pickData.humanoidPositions[selectedHumanoidRole * 3 + 2] * S;
            float[] screen = projectToScreen(wx, wy, wz, fbWidth, fbHeight);
            if (screen != null) {
                String name = pickData.humanoidNames[selectedHumanoidRole];
                fg.addText(screen[0] + 1, screen[1] + 1, 0xAA000000, name);
                fg.addText(screen[0], screen[1], 0xFFFF8CD0, name);
                fg.addCircle(screen[0], screen[1], 10, 0xFFFF55CC, 16);
            }
        }
    }

    /**
     * Projects a world-space position to screen-space pixel coordinates.
     * @return float[2] {x, y} in framebuffer pixels, or null if behind camera
     *         or too far outside the viewport.
     */
    private float[] projectToScreen(float wx, float wy, float wz, int fbWidth, int fbHeight) {
        // Uses vpTmp, which renderBoneNameOverlay sets earlier in the frame; calling this before
        // that would project with a stale matrix.
        projTmp.set(wx, wy, wz, 1.0f).mul(vpTmp);
        // A w at or below 0.0001 means the point is at or behind the camera plane, where the
        // perspective divide would flip or blow up.
        if (projTmp.w <= 0.0001f) return null; // behind camera
        float ndcX = projTmp.x / projTmp.w;
        float ndcY = projTmp.y / projTmp.w;
        // Skip if too far outside viewport
        if (Math.abs(ndcX) > 1.5f || Math.abs(ndcY) > 1.5f) return null;
        float sx = (ndcX * 0.5f + 0.5f) * fbWidth;
        // NDC y runs upward and pixel y downward, so y is flipped. Example with 1600x900: NDC (0,
        // 0) maps to (800, 450) and NDC (-1, 1) to (0, 0).
        float sy = (1.0f - (ndcY * 0.5f + 0.5f)) * fbHeight; // flip Y
        return new float[]{sx, sy};
    }

    /**
     * Computes squared screen-space distance from a world point to cursor.
     * Returns -1 if the point cannot be projected to the screen.
     */
    private float screenDistSq(float wx, float wy, float wz,
                               float cursorX, float cursorY,
                               int fbWidth, int fbHeight) {
        // A null projection is turned into -1 here, so callers must test for a negative result
        // rather than null.
        float[] s = projectToScreen(wx, wy, wz, fbWidth, fbHeight);
        if (s == null) return -1;
        float dx = s[0] - cursorX;
        float dy = s[1] - cursorY;
        return dx * dx + dy * dy;
    }

    private void cleanup() {
        // The graph is saved while the manager and editor still exist, before either is shut down.
        if (editorUI != null && graphManager != null) editorUI.saveOnExit(graphManager);
        if (graphManager != null) graphManager.shutdown();
        if (editorUI != null) editorUI.shutdown();

        // GPU-side renderers and ImGui are shut down while the window and its GL context still
        // exist, and the ImGui backends before the context is destroyed.
        if (debugRenderer != null) debugRenderer.shutdown();
        if (renderer != null) renderer.shutdown();
        imguiGl3.shutdown();
        imguiGlfw.shutdown();
        ImGui.destroyContext();

        if (nativeAvailable && enginePtr != 0) {
            // The native engine is destroyed only after the graph shutdown above, so graph nodes
            // are torn down first.
            DataFlowBridge.dfEngineDestroy(enginePtr);
            enginePtr = 0;
        }

        if (window != 0) {
            glfwDestroyWindow(window);
            window = 0;
        }
        glfwTerminate();
        // Setting the error callback to null returns the one installed in initWindow, which is
        // then freed after glfwTerminate.
        GLFWErrorCallback callback = glfwSetErrorCallback(null);
        if (callback != null) callback.free();

        System.out.println("[Main] Cleanup complete");
    }
}
