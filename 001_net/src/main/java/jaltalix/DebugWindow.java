/*
 * Runs a second GLFW window with its own OpenGL context and its own ImGui and ImNodes contexts.
 * The window lets you view and edit the active pipeline graph, an animation state-machine panel,
 * frame-context extras and the physics-snapshot recording controls. Each entry point that draws or
 * tears down first saves the caller's current GL context and LWJGL capabilities, then switches to
 * the debug window, and restores both before returning. renderFrame drives one ImGui frame through
 * renderPanels, which lays out fixed regions and modal popups; menus and popups mostly set flags
 * or queue work such as pendingLoadPath. Node positions flow back into the Graph through the
 * ImNodes ini string, and UI and snapshot settings persist in a properties file.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.InputPort;
import com.zalbetro.ngengine.graph.Link;
import com.zalbetro.ngengine.graph.Node;

import imgui.ImFontConfig;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.ImVec2;
import imgui.extension.imnodes.ImNodes;
import imgui.extension.imnodes.ImNodesEditorContext;
import imgui.extension.imnodes.flag.ImNodesMiniMapLocation;
import imgui.flag.ImGuiCond;
import imgui.flag.ImGuiConfigFlags;
import imgui.flag.ImGuiMouseCursor;
import imgui.flag.ImGuiWindowFlags;
import imgui.gl3.ImGuiImplGl3;
import imgui.glfw.ImGuiImplGlfw;
import imgui.type.ImBoolean;
import imgui.type.ImInt;
import imgui.type.ImString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.core.nodes.McStateDetectorNode;
import net.norterio.jaltalix.mixin.FrameContextAccessor;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Separate GLFW/ImGui debug window showing the pipeline graph editor, the animation
 * state machine panel, frame context extras and physics snapshot controls.
 */
public final class DebugWindow {

    // ── Window handles ──────────────────────────────────────
    long window;
    /**
     * GLFW input backend bound to the debug window with callbacks installed (second init argument
     * true). rebuildFonts shuts it down and re-initialises it, and shutdownDebugWindow releases
     * it.
     */
    ImGuiImplGlfw platformBackend;
    ImGuiImplGl3 rendererBackend;
    /**
     * Capabilities created for the debug window's context. renderFrame and shutdownDebugWindow
     * install them with GL.setCapabilities after making that context current, because LWJGL tracks
     * capabilities separately from the GLFW current context.
     */
    GLCapabilities glCapabilities;
    /**
     * True while the window is shown. Hiding keeps the native window and all contexts alive, so
     * window != 0 with windowOpen false means a hidden window that can be re-shown without
     * rebuilding.
     */
    boolean windowOpen;

    // ── UI + editor state ───────────────────────────────────
    final NodeInspector nodeInspector = new NodeInspector();
    /**
     * ImNodes id of the node shown in the inspector, or -1 for none. It keeps its last value when
     * the editor reports no selection.
     */
    int selectedNodeId = -1;
    /**
     * When set, the next renderNodeEditor call runs layoutNodes inside the editor scope and then
     * clears the flag. Opening, resetting, loading and the Reset Layout menu item set it.
     */
    boolean layoutDirty = true;
    /**
     * Maps keys of the form 'nodeId:portName:O' or 'nodeId:portName:I' to ImNodes attribute ids,
     * so each port keeps one integer id across frames. attrKeys is the reverse map, used to decode
     * link-created events.
     */
    private final Map<String, Integer> linkAttrIds = new HashMap<>();
    private final Map<Integer, String> attrKeys = new HashMap<>();
    /**
     * Next attribute id to hand out. It restarts at 1 whenever both maps are cleared, so ids only
     * have meaning inside the current pipeline editor context.
     */
    private int nextAttrId = 1;
    /**
     * Screen-space mouse position recorded when the add-node popup opens; the node created from
     * that popup is placed there.
     */
    private float contextMenuX, contextMenuY;
    /**
     * Pipeline editor context, replaced by recreateEditorContext on every reset so node positions
     * and selection of an earlier graph are discarded.
     */
    ImNodesEditorContext editorContext;
    /**
     * Separate context for the animation panel, so its panning and positions are independent of
     * the pipeline editor; resetEditorState does not touch it.
     */
    ImNodesEditorContext animEditorContext;
    final AnimStateMachinePanel animPanel = new AnimStateMachinePanel();
    /**
     * Finds each '[node.N]' section header in a saved ImNodes ini string; restoreEditorState uses
     * it to check that every referenced node still exists.
     */
    private static final Pattern nodeIdPattern =
            Pattern.compile("\\[node\\.(\\d+)\\]");

    // ── File paths + dialogs ─────────────────────────────────
    String graphPath = defaultGraphFile();
    /**
     * Last seen profile-dependent default path; syncPipelinePaths compares against it every frame
     * to detect a flow-profile change.
     */
    String defaultGraphPath = defaultGraphFile();
    /**
     * Fixed 512-byte ImGui text buffers behind the dialog inputs. The menu refills them from
     * graphPath each time it opens a dialog.
     */
    final ImString savePathBuffer = new ImString(512);
    final ImString loadPathBuffer = new ImString(512);
    /**
     * Set inside a menu and consumed at top level in renderPanels, because ImGui.openPopup must
     * run in the same ID scope as the matching beginPopupModal.
     */
    boolean openSaveAsPopup = false;
    boolean openLoadPopup = false;

    // ── UI scaling + fonts ───────────────────────────────────
    private static final String uiSettingsFile =
            ConfigPaths.getDebugConfigPath(CsmClientEnvironment.configDir()).toString();
    /**
     * Font pixel size and global ImGui scale. loadUiSettings clamps them to [10, 48] and [0.5, 3],
     * the same ranges as the settings sliders.
     */
    float fontSize = 16.0f;
    float uiScale = 1.0f;
    /**
     * Empty means loadFonts tries only its built-in candidate list.
     */
    String fontPath = "";
    final ImString fontPathBuffer = new ImString(512);
    /**
     * Set when the font size or path changes. renderFrame rebuilds the atlas before the next ImGui
     * frame starts, and rebuildFonts clears the flag.
     */
    boolean fontsDirty = false;
    boolean openUiSettingsPopup = false;

    // ── Physics snapshot ─────────────────────────────────────
    private static final Path snapshotDirRelative = Path.of("jaltalix_debug").resolve("physics_snapshots");
    /**
     * Computed at class load. It seeds exportPathBuffer and is the fallback when the
     * snapshotExportPath property is missing.
     */
    private static final String defaultExportPath = snapshotDirectory().toString();
    /**
     * Static, so once any native call throws UnsatisfiedLinkError, every DebugWindow instance
     * stops calling the snapshot bridge for the rest of the process.
     */
    private static boolean snapshotApiAvailable = true;
    /**
     * Local recording intent. It stays true after stopSnapshotRecording so the menu can show
     * 'stopped'; only a successful export or a failed start clears it.
     */
    private boolean recording = false;
    /**
     * Committed snapshot settings that pushSnapshotConfig sends. The slider and loadUiSettings
     * keep the tier in 1..3.
     */
    int snapshotTier = 2;
    int snapshotBudgetMB = 0;      // 0=unlimited budget
    boolean captureBodyStates = true;
    boolean captureSubsteps = true;

    // ── Snapshot configuration ───────────────────────────────
    private boolean gridSnapEnabled = false;
    private boolean showMiniMap = false;
    /**
     * pushSnapshotConfig forwards these tuning values unchanged; no control in this class edits
     * them.
     */
    private int snapshotSolverIterations = 4;
    private boolean showTimingOverlay = false;
    private float snapshotSpeedLimit = 0.2f;
    private boolean showStatusBar = false;
    private float snapshotSpeedScale = 0.5f;
    /**
     * Mirror of the native status array, refreshed by pollSnapshotStatus. The menu reads these
     * slots: 1 (below 0.5 means still recording), 2 tier, 3 budget in MB, 4 used MB, 6 frames, 9
     * trigger code, 10 worlds and 11 kept seconds.
     */
    final float[] snapshotStatus = new float[12];
    /**
     * GLFW time of the last native poll; polls are spaced at least 0.25 s apart.
     */
    private double lastStatusPollTime = 0.0;
    boolean openSnapshotPopup = false;
    /**
     * Export target edited in the snapshot dialog. exportSnapshot uses its trimmed text directly,
     * while loadUiSettings passes the stored value through resolveExportPath before putting it
     * here.
     */
    final ImString exportPathBuffer = new ImString(defaultExportPath, 512);

    // ── Physics snapshot settings dialog ─────────────────────
    private boolean dirtyLayoutFlag = false;
    /**
     * Draft copies edited by the snapshot dialog. They are reloaded from the committed fields each
     * time the dialog opens and copied back only on Apply, so closing without Apply discards
     * edits.
     */
    boolean draftCaptureBodyStates = true;
    boolean draftCaptureSubsteps = true;
    private boolean pendingPopupOpen = false;
    private boolean pendingSaveFlag = false;
    private boolean debugDrawEnabled = false;
    private boolean verboseLogging = false;
    int draftSnapshotTier = 2;
    int draftBudgetMB = 0;                      // 0=unlimited
    private int snapshotMaxDepth = 4;
    private float snapshotThresholdA = 0.2f;
    private float snapshotThresholdB = 0.5f;
    /**
     * Status-bar text and the GLFW time after which it is cleared; setStatus gives each message 3
     * seconds.
     */
    String statusMessage = "";
    double statusMessageExpiry = 0;

    // ── Graph lifecycle ─────────────────────────────────────
    boolean graphApplyPending = false;
    String pendingLoadPath = null;
    /**
     * Last non-null pipeline passed to renderFrame, reused when a later frame passes null. It is
     * cleared on shutdown, and on a profile switch that happens while no pipeline is passed.
     */
    GraphPipelineManager activePipeline;
    /**
     * Identity of the pipeline and graph that the editor state was built for; a different instance
     * of either triggers resetEditorState.
     */
    GraphPipelineManager lastPipeline;
    Graph lastGraph;
    /**
     * Inspector column width in pixels. Dragging its left edge changes it, clamped to at least 200
     * and at most the window width minus 300.
     */
    float inspectorWidth = 360.0f;
    boolean resizingInspector = false;

    /** Read current flow profile from client config. */
    private static String currentFlowProfile() {
        // Falls back to the 'full' profile when the client config is absent, so path helpers still
        // produce a path.
        var cfg = CsmClientRuntime.config();
        return cfg != null ? cfg.pipelineFlowProfile : "full";
    }

    /** Default graph file path, aware of the active flow profile. */
    static String defaultGraphFile() {
        // Re-evaluated on every call, so the result follows the profile currently set in the
        // config.
        return ConfigPaths.getPipelineGraphPath(CsmClientEnvironment.configDir(), currentFlowProfile()).toString();
    }

    /** Per-profile pipeline layout file path. */
    private static String layoutFile() {
        // Layout file written alongside every graph save; it depends on the profile, not on the
        // graph path chosen in Save As.
        return ConfigPaths.getPipelineLayoutPath(CsmClientEnvironment.configDir(), currentFlowProfile()).toString();
    }

    /** Re-derived after a profile switch so existing windows follow the config. */
    private void syncPipelinePaths(GraphPipelineManager activePipeline) {
        String nextDefault = defaultGraphFile();
        // Returns early while the profile-derived default is unchanged, which keeps this check
        // cheap enough to run every frame.
        if (Objects.equals(defaultGraphPath, nextDefault)) return;

        String previousDefault = defaultGraphPath;
        defaultGraphPath = nextDefault;
        // Only a path that still equals the old default, or is blank, follows the profile; a path
        // chosen through Save As or Load is kept. With graphPath equal to the old default, both
        // fields become nextDefault; with a custom path, only defaultGraphPath changes.
        if (graphPath == null || graphPath.isBlank() || Objects.equals(graphPath, previousDefault)) {
            graphPath = nextDefault;
        }

        // Editor ids, positions and the animation panel state belong to the previous profile's
        // graph, so both are reset.
        resetEditorState();
        animPanel.reset();
        // With no new pipeline, the remembered one belongs to the previous profile; it is dropped
        // so renderFrame stops drawing it.
        if (activePipeline == null) {
            this.activePipeline = null;
        }
    }

    /** Detect active pipeline/graph changes and reset the node editor state when they change. */
    private void bindGraph(GraphPipelineManager activePipeline) {
        // Compares by reference, so a new Graph object returned by the same pipeline counts as a
        // change and resets the editor.
        Graph graph = activePipeline != null ? activePipeline.getGraph() : null;
        if (activePipeline == lastPipeline && graph == lastGraph) {
            return;
        }
        resetEditorState();
        lastPipeline = activePipeline;
        lastGraph = graph;
    }

    /** Clear node-editor UI state so stale ImNodes positions/selection cannot persist across graphs. */
    final void resetEditorState() {
        // Attribute ids are tied to the editor context, so the maps and the counter restart
        // together with the fresh context created at the end. Pending load and apply requests are
        // dropped because they targeted the old graph.
        selectedNodeId = -1;
        linkAttrIds.clear();
        attrKeys.clear();
        nextAttrId = 1;
        graphApplyPending = false;
        pendingLoadPath = null;
        layoutDirty = true;
        recreateEditorContext();
    }

    /**
     * Works as a toggle: a visible window is hidden instead. Otherwise it re-shows a hidden
     * window, or on first use builds the window, GL capabilities, ImGui and ImNodes contexts and
     * backends, then returns with the caller's GL context current again.
     */
    private void showDebugWindow() {
        if (windowOpen) { hideDebugWindow(); return; }

        if (windowOpen) {
            GLFW.glfwShowWindow(window);
            GLFW.glfwFocusWindow(window);
            return;
        }
        // A hidden window still has all its contexts, so it is only re-shown; layoutDirty makes
        // the next frame re-apply node positions.
        if (window != 0L) {
            GLFW.glfwShowWindow(window);
            GLFW.glfwFocusWindow(window);
            layoutDirty = true;
            windowOpen = true;
            return;
        }

        // The caller's context and capabilities are saved here. The context is restored on every
        // exit path, including creation failure, where capabilities have not changed yet.
        long mcCtx = GLFW.glfwGetCurrentContext();
        GLCapabilities mcGlCaps = GL.getCapabilities();

        // Hints are reset first so values set elsewhere do not carry over. The requested 3.3 core,
        // forward-compatible context matches the '#version 330 core' string given to the renderer
        // backend.
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);

        // A share argument of 0 means no context sharing, so GL objects from the game's context
        // are not visible here.
        window = GLFW.glfwCreateWindow(1600, 900, "JaltaLix Debug", 0L, 0L);
        if (window == 0L) {
            System.err.println("[JaltaLix] Failed to create debug window");
            GLFW.glfwMakeContextCurrent(mcCtx);
            return;
        }

        // createCapabilities must run with the new context current. It also makes these
        // capabilities LWJGL's current ones, which is why the saved capabilities are put back at
        // the end.
        GLFW.glfwMakeContextCurrent(window);
        glCapabilities = GL.createCapabilities();

        // A null ini filename turns off ImGui's own layout file; window placement is fixed every
        // frame, and settings go to the properties file instead.
        ImGui.createContext();
        ImGuiIO io = ImGui.getIO();
        io.addConfigFlags(ImGuiConfigFlags.NavEnableKeyboard);
        io.setIniFilename(null);

        // Settings are loaded before fonts are built, because loadFonts reads fontPath and
        // fontSize and the scale is applied right after.
        loadUiSettings();
        loadFonts(io);
        io.setFontGlobalScale(uiScale);

        // ImNodes needs its global context before any editor context is created. The two editor
        // contexts keep pipeline and animation panning and positions apart.
        ImNodes.createContext();
        editorContext = ImNodes.editorContextCreate();
        animEditorContext = ImNodes.editorContextCreate();
        animPanel.editorContext = animEditorContext;

        // Backends are initialised last, with the debug context current, so the renderer creates
        // its shaders and font texture in that context.
        platformBackend = new ImGuiImplGlfw();
        platformBackend.init(window, true);
        rendererBackend = new ImGuiImplGl3();
        rendererBackend.init("#version 330 core");

        layoutDirty = true;
        windowOpen = true;
        System.out.println("[JaltaLix] Debug window opened");

        GLFW.glfwMakeContextCurrent(mcCtx);
        GL.setCapabilities(mcGlCaps);
    }

    /**
     * Opens or re-shows the debug window and never hides it. A visible window is only brought to
     * front, a hidden one is re-shown with a layout refresh, and the first call builds the GLFW
     * window, capabilities, ImGui and ImNodes contexts and both backends.
     */
    private void createDebugWindow() {
        if (windowOpen) {
            GLFW.glfwShowWindow(window);
            GLFW.glfwFocusWindow(window);
            return;
        }

        if (window != 0L) {
            GLFW.glfwShowWindow(window);
            GLFW.glfwFocusWindow(window);
            layoutDirty = true;
            windowOpen = true;
            return;
        }

        // The saved context and capabilities are restored at the end. On the creation-failure path
        // only the context is restored, since capabilities were not changed yet.
        long mcCtx = GLFW.glfwGetCurrentContext();
        GLCapabilities mcGlCaps = GL.getCapabilities();

        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);

        window = GLFW.glfwCreateWindow(1600, 900, "JaltaLix Debug", 0L, 0L);
        // If creation fails, window stays 0, so a later call tries to create it again.
        if (window == 0L) {
            System.err.println("[JaltaLix] Failed to create debug window");
            GLFW.glfwMakeContextCurrent(mcCtx);
            return;
        }

        GLFW.glfwMakeContextCurrent(window);
        glCapabilities = GL.createCapabilities();

        ImGui.createContext();
        ImGuiIO io = ImGui.getIO();
        io.addConfigFlags(ImGuiConfigFlags.NavEnableKeyboard);
        io.setIniFilename(null);

        loadUiSettings();
        loadFonts(io);
        io.setFontGlobalScale(uiScale);

        ImNodes.createContext();
        editorContext = ImNodes.editorContextCreate();
        animEditorContext = ImNodes.editorContextCreate();
        animPanel.editorContext = animEditorContext;

        platformBackend = new ImGuiImplGlfw();
        platformBackend.init(window, true);
        rendererBackend = new ImGuiImplGl3();
        rendererBackend.init("#version 330 core");

        layoutDirty = true;
        windowOpen = true;
        System.out.println("[JaltaLix] Debug window opened");

        GLFW.glfwMakeContextCurrent(mcCtx);
        GL.setCapabilities(mcGlCaps);
    }

    /**
     * Tries the configured font path first, then fixed candidates in the Windows font directory,
     * and adds the first one that loads. Missing files are skipped, and if none succeeds the ImGui
     * built-in font is used. The atlas is built at the end so a backend can upload it.
     */
    final void loadFonts(ImGuiIO io) {
        var fonts = io.getFonts();
        List<String> candidates = new ArrayList<>();
        if (fontPath != null && !fontPath.isEmpty()) candidates.add(fontPath);
        candidates.add("C:/Windows/Fonts/msyh.ttf");
        candidates.add("C:/Windows/Fonts/msyh.ttc");
        candidates.add("C:/Windows/Fonts/simsun.ttc");

        boolean loaded = false;
        for (String path : candidates) {
            File f = new File(path);
            if (!f.exists()) continue;
            try {
                var config = new ImFontConfig();
                config.setPixelSnapH(true);
                // Simplified Chinese common glyph ranges are requested for every candidate so CJK
                // text in names and extras can render; this makes the atlas larger.
                var glyphRanges = fonts.getGlyphRangesChineseSimplifiedCommon();
                var font = fonts.addFontFromFileTTF(path, fontSize, config, glyphRanges);
                config.destroy();
                // A null font counts as failure and moves on to the next candidate without a log
                // line.
                if (font != null) {
                    loaded = true;
                    System.out.println("[JaltaLix] Debug font loaded: " + path + " size=" + fontSize);
                    break;
                }
            } catch (Exception e) {
                System.err.println("[JaltaLix] Failed to load font " + path + ": " + e);
            }
        }

        if (!loaded) {
            fonts.addFontDefault();
            System.out.println("[JaltaLix] Debug font: using ImGui default");
        }

        fonts.build();
    }

    /**
     * Before hiding, node positions and the ImNodes ini state are written into the graph so a
     * later save or re-show keeps them. The pipeline editor context is made current first, because
     * ImNodes saves only the current context.
     */
    public final void hideDebugWindow() {
        if (!windowOpen) return;
        if (activePipeline != null && activePipeline.getGraph() != null) {
            if (editorContext != null) ImNodes.editorContextSet(editorContext);
            applyEditorPositions(activePipeline.getGraph());
            activePipeline.getGraph().setEditorState(ImNodes.saveCurrentEditorStateToIniString());
        }
        // The window is only hidden; contexts and backends stay alive so it can be re-shown
        // quickly.
        GLFW.glfwHideWindow(window);
        windowOpen = false;
    }

    private boolean isWindowOpen() {
        return windowOpen;
    }

    /**
     * True only while the local flag is set and native status slot 1 is below 0.5. A poll that
     * reports slot 1 as 1 makes this false while recording stays true, which the menu shows as
     * 'stopped'.
     */
    public final boolean isRecording() {
        return recording && snapshotStatus[1] < 0.5f;
    }

    /**
     * Chooses by isRecording, so a natively stopped capture is started again rather than stopped a
     * second time.
     */
    private String toggleRecording() {
        return isRecording() ? stopSnapshotRecording() : startSnapshotRecording();
    }

    /**
     * Keeps both frame stores in step; each receives the same two flags.
     */
    private static void setRecordingFlags(boolean bufferRecording, boolean recorderRecording) {
        FrameBuffer.setRecording(bufferRecording, recorderRecording);
        FrameRecorder.setRecording(bufferRecording, recorderRecording);
    }

    /**
     * recording is set before pushSnapshotConfig because that call sends recording as its first
     * argument; on failure both the flag and the stores are rolled back. Status slots are reset
     * locally so the menu shows fresh counters until the next poll overwrites them.
     */
    public final String startSnapshotRecording() {
        recording = true;
        if (!pushSnapshotConfig()) {
            recording = false;
            setRecordingFlags(false, false);
            return "Snapshot API unavailable";
        }
        setRecordingFlags(true, true);
        snapshotStatus[0] = 1.0f;
        snapshotStatus[1] = 0.0f;
        snapshotStatus[2] = snapshotTier;
        // A negative budget is shown as 0, which formatBudget renders as unlimited.
        snapshotStatus[3] = (float) (snapshotBudgetMB > 0 ? snapshotBudgetMB : 0);
        snapshotStatus[4] = 0.0f;
        snapshotStatus[5] = 0.0f;
        snapshotStatus[6] = 0.0f;
        snapshotStatus[7] = -1.0f;
        snapshotStatus[8] = -1.0f;
        snapshotStatus[9] = 0.0f;
        snapshotStatus[11] = 0.0f;
        setStatus("Physics snapshot recording started");
        return "Snapshot recording started";
    }

    /**
     * Freezes the native capture but leaves recording true, and marks slot 1 so isRecording turns
     * false. A later export can still write the frozen data.
     */
    public final String stopSnapshotRecording() {
        if (!recording) {
            setStatus("Physics snapshot recording is not active");
            return "Snapshot recording is not active";
        }
        if (!snapshotApiAvailable) {
            setStatus("Physics snapshot API unavailable");
            return "Snapshot API unavailable";
        }
        try {
            DataFlowBridge.dfPhysicsSnapshotFreeze(1);
            setRecordingFlags(false, false);
            snapshotStatus[0] = 1.0f;
            snapshotStatus[1] = 1.0f;
            snapshotStatus[9] = 1.0f;
            setStatus("Physics snapshot recording stopped");
            return "Snapshot recording stopped";
        } catch (UnsatisfiedLinkError error) {
            snapshotApiAvailable = false;
            setStatus("Physics snapshot API unavailable");
            return "Snapshot API unavailable";
        }
    }

    /**
     * Attaches the marker to the frame id the pipeline stored under 'physicsDebugFrameId', or -1
     * when there is no pipeline or frame context. A null or blank label becomes 'manual-marker'.
     */
    public final String addSnapshotMarker(GraphPipelineManager activePipeline, String label) {
        if (!recording) {
            setStatus("Snapshot marker ignored: recording is not active");
            return "Snapshot recording is not active";
        }
        if (!snapshotApiAvailable) {
            setStatus("Physics snapshot API unavailable");
            return "Snapshot API unavailable";
        }
        try {
            int debugFrame = -1;
            if (activePipeline != null && activePipeline.getFrameContext() != null) {
                debugFrame = activePipeline.getFrameContext().get("physicsDebugFrameId", -1);
            }
            DataFlowBridge.dfPhysicsSnapshotAddMarker(debugFrame, 0,
                    label != null && !label.isBlank() ? label : "manual-marker");
            setStatus("Physics snapshot marker added");
            return "Snapshot marker added";
        } catch (UnsatisfiedLinkError error) {
            snapshotApiAvailable = false;
            setStatus("Physics snapshot API unavailable");
            return "Snapshot API unavailable";
        }
    }

    private String exportSnapshotCommand() {
        return exportSnapshot();
    }

    /**
     * Draws one frame of the debug window and does nothing while it is hidden. A null pipeline
     * argument reuses the last one seen, so the window keeps showing a graph between updates.
     */
    private void renderFrame(GraphPipelineManager activePipeline) {
        if (!windowOpen || window == 0L) return;

        // Runs before the pipeline is remembered, so a profile switch with a null argument can
        // drop the old pipeline first.
        syncPipelinePaths(activePipeline);
        if (activePipeline != null) {
            this.activePipeline = activePipeline;
        } else {
            activePipeline = this.activePipeline;
        }

        // A title-bar close request only hides the window. The flag is reset so the next shown
        // frame does not immediately hide it again.
        if (GLFW.glfwWindowShouldClose(window)) {
            hideDebugWindow();
            GLFW.glfwSetWindowShouldClose(window, false);
            return;
        }

        // All GL and ImGui work happens on the debug context; the caller's context and
        // capabilities are restored at the end so its own rendering continues unchanged.
        long mcCtx = GLFW.glfwGetCurrentContext();
        GLCapabilities mcGlCaps = GL.getCapabilities();
        GLFW.glfwMakeContextCurrent(window);
        GL.setCapabilities(glCapabilities);

        // Draws into the window's default framebuffer. The viewport uses the framebuffer size,
        // which can differ from the window size on high-DPI displays.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        int[] fw = new int[1], fh = new int[1];
        GLFW.glfwGetFramebufferSize(window, fw, fh);
        GL11.glViewport(0, 0, fw[0], fh[0]);
        GL11.glClearColor(0.12f, 0.12f, 0.12f, 1.0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

        // Fonts are rebuilt before newFrame because the ImGui font atlas must not change while a
        // frame is being built.
        if (fontsDirty) rebuildFonts();

        platformBackend.newFrame();
        rendererBackend.newFrame();
        ImGui.newFrame();

        GraphPipelineManager pipeline = activePipeline;
        Graph graph = pipeline != null ? pipeline.getGraph() : null;
        // Same change check as bindGraph: a different pipeline or graph instance resets editor ids
        // and the ImNodes context before anything is drawn.
        if (pipeline != lastPipeline || graph != lastGraph) {
            resetEditorState();
            lastPipeline = pipeline;
            lastGraph = graph;
        }

        Graph activeGraph = activePipeline != null ? activePipeline.getGraph() : null;
        FrameContext activeFrameContext = activePipeline != null ? activePipeline.getFrameContext() : null;

        Graph renderedGraph = activeGraph;
        GraphPipelineManager renderedPipeline = activePipeline;
        FrameContext frameContext = activeFrameContext;
        renderPanels(renderedPipeline, renderedGraph, frameContext);

        ImGui.render();
        rendererBackend.renderDrawData(ImGui.getDrawData());
        GLFW.glfwSwapBuffers(window);

        GLFW.glfwMakeContextCurrent(mcCtx);
        GL.setCapabilities(mcGlCaps);
    }

    /**
     * Runs work queued by the UI. With no pipeline, both requests are dropped with a status
     * message. A queued load runs first and cancels any apply, since loading replaces the graph
     * the apply would have used; otherwise an apply calls reapplyGraph and reports its boolean
     * result.
     */
    private void handlePendingLoad(GraphPipelineManager activePipeline) {
        if (activePipeline == null) {
            if (pendingLoadPath != null) {
                pendingLoadPath = null;
                setStatus("Load failed: no pipeline");
            }
            if (graphApplyPending) {
                graphApplyPending = false;
                setStatus("Graph apply failed: no pipeline");
            }
            return;
        }

        if (pendingLoadPath != null) {
            String path = pendingLoadPath;
            pendingLoadPath = null;
            graphApplyPending = false;
            loadGraph(activePipeline, path);
        }
        if (graphApplyPending) {
            graphApplyPending = false;
            boolean result = activePipeline.reapplyGraph();
            setStatus(result ? "Graph applied successfully" : "Graph apply failed (check console)");
        }
    }

    /**
     * Lays out the whole window in fixed regions every frame from the display size: the menu bar,
     * the main tab area with the inspector to its right, a 24 px status bar, and a 180 px
     * FrameContext strip at the bottom. Modal popups are handled right after the menu bar.
     */
    private void renderPanels(GraphPipelineManager activePipeline, Graph graph, FrameContext frameContext) {
        ImVec2 ds = ImGui.getIO().getDisplaySize();
        float winW = ds.x;
        float winH = ds.y;
        float menuBarH = 0f;

        // Throttled internally; keeps the snapshot menu text close to the native state.
        pollSnapshotStatus();

        // ── Menu Bar ───────────────────────────────────
        if (ImGui.beginMainMenuBar()) {
            menuBarH = ImGui.getWindowHeight();
            renderMenuBar(activePipeline, graph);
            ImGui.endMainMenuBar();
        }

        // ── Save As Popup ──────────────────────────────
        GraphPipelineManager popupPipeline = activePipeline;
        if (openSaveAsPopup) {
            ImGui.openPopup("Save Graph As");
            openSaveAsPopup = false;
        }
        // Save writes immediately using the current pipeline and graph; graphPath becomes the new
        // target only when the trimmed path is non-empty.
        if (ImGui.beginPopupModal("Save Graph As", ImGuiWindowFlags.AlwaysAutoResize)) {
            ImGui.text("Path:");
            ImGui.setNextItemWidth(400);
            ImGui.inputText("##savePath", savePathBuffer);
            if (ImGui.button("Save", 120, 0)) {
                String path = savePathBuffer.get().trim();
                if (!path.isEmpty()) {
                    saveGraph(popupPipeline, popupPipeline != null ? popupPipeline.getGraph() : null, path);
                    graphPath = path;
                }
                ImGui.closeCurrentPopup();
            }
            ImGui.sameLine();
            if (ImGui.button("Cancel", 120, 0)) ImGui.closeCurrentPopup();
            ImGui.endPopup();
        }

        if (openUiSettingsPopup) {
            ImGui.openPopup("UI Settings");
            openUiSettingsPopup = false;
        }
        if (ImGui.beginPopupModal("UI Settings", ImGuiWindowFlags.AlwaysAutoResize)) {
            ImGui.text("Font Path (empty = system default):");
            ImGui.setNextItemWidth(400);
            ImGui.inputText("##fontPath", fontPathBuffer);
            // ImGui sliders edit arrays, so each value is copied into a one-element array and
            // written back only when the slider reports a change.
            float[] sizeArr = new float[]{fontSize};
            ImGui.text("Font Size:");
            ImGui.setNextItemWidth(300);
            if (ImGui.sliderFloat("##fontSize", sizeArr, 10f, 48f, "%.0f")) {
                fontSize = sizeArr[0];
            }
            // Fonts are rebuilt only when the drag ends, so dragging does not rebuild the atlas
            // every frame. The scale slider applies at once through setFontGlobalScale and saves
            // only on release.
            if (ImGui.isItemDeactivatedAfterEdit()) { fontsDirty = true; saveUiSettings(); }
            float[] scaleArr = new float[]{uiScale};
            ImGui.text("UI Scale:");
            ImGui.setNextItemWidth(300);
            if (ImGui.sliderFloat("##uiScale", scaleArr, 0.5f, 3.0f, "%.2f")) {
                uiScale = scaleArr[0];
                ImGui.getIO().setFontGlobalScale(uiScale);
            }
            if (ImGui.isItemDeactivatedAfterEdit()) saveUiSettings();
            ImGui.separator();
            if (ImGui.button("Apply Font", 140, 0)) {
                String newPath = fontPathBuffer.get().trim();
                // Comparing against the old path, with null treated as empty, avoids a rebuild
                // when Apply is pressed without an edit.
                boolean changed = !newPath.equals(fontPath != null ? fontPath : "");
                fontPath = newPath;
                if (changed) {
                    fontsDirty = true;
                    saveUiSettings();
                    setStatus("Font will be applied next frame");
                }
            }
            ImGui.sameLine();
            if (ImGui.button("Close", 140, 0)) ImGui.closeCurrentPopup();
            ImGui.endPopup();
        }

        // Drafts are copied from the committed settings only when the dialog opens, so edits
        // persist while the modal stays open and are lost on Close.
        if (openSnapshotPopup) {
            draftCaptureBodyStates = captureBodyStates;
            draftCaptureSubsteps = captureSubsteps;
            draftSnapshotTier = snapshotTier;
            draftBudgetMB = snapshotBudgetMB;
            ImGui.openPopup("Physics Snapshot");
            openSnapshotPopup = false;
        }
        if (ImGui.beginPopupModal("Physics Snapshot", ImGuiWindowFlags.AlwaysAutoResize)) {
            ImBoolean bodiesValue = new ImBoolean(draftCaptureBodyStates);
            ImBoolean substepsValue = new ImBoolean(draftCaptureSubsteps);
            // The unlimited checkbox is derived from the draft budget. Unticking it seeds 2048 MB;
            // ticking it sets 0, which pushSnapshotConfig sends as no limit.
            ImBoolean manualBudgetValue = new ImBoolean(draftBudgetMB <= 0);
            int[] tierArr = new int[]{draftSnapshotTier};
            int[] budgetArr = new int[]{draftBudgetMB};

            ImGui.textWrapped("Manual workflow: use O to start/stop recording and I to add a marker. "
                + "Automatic freeze triggers are disabled.");

            if (ImGui.checkbox("Capture Body States", bodiesValue)) {
                draftCaptureBodyStates = bodiesValue.get();
            }
            if (ImGui.checkbox("Capture Substeps", substepsValue)) {
                draftCaptureSubsteps = substepsValue.get();
            }
            ImGui.separator();
            ImGui.text("Tier:");
            ImGui.setNextItemWidth(260);
            if (ImGui.sliderInt("##snapshotTier", tierArr, 1, 3)) {
                draftSnapshotTier = tierArr[0];
            }
            if (ImGui.checkbox("Unlimited memory until manual stop", manualBudgetValue)) {
                draftBudgetMB = manualBudgetValue.get() ? 0 : 2048;
            }
            if (draftBudgetMB > 0) {
                ImGui.text("Memory Budget (MB):");
                ImGui.setNextItemWidth(260);
                if (ImGui.sliderInt("##snapshotBudget", budgetArr, 128, 32768)) {
                    draftBudgetMB = budgetArr[0];
                }
            } else {
                ImGui.text("Memory Budget: unlimited");
            }
            ImGui.separator();
            ImGui.text("Export Path:");
            ImGui.setNextItemWidth(420);
            ImGui.inputText("##snapshotExportPath", exportPathBuffer);
            ImGui.textWrapped("Applying settings updates the next recording session. If recording is active right now, "
                + "the current capture will be cleared and restarted.");

            // Apply commits the drafts and saves them. While recording, the new configuration is
            // pushed and the local counters are reset to match the restarted capture; when not
            // recording, nothing is sent until the next start.
            if (ImGui.button("Apply", 120, 0)) {
                captureBodyStates = draftCaptureBodyStates;
                captureSubsteps = draftCaptureSubsteps;
                snapshotTier = draftSnapshotTier;
                snapshotBudgetMB = draftBudgetMB;
                saveUiSettings();
                if (isRecording()) {
                    pushSnapshotConfig();
                    snapshotStatus[0] = 1.0f;
                    snapshotStatus[1] = 0.0f;
                    snapshotStatus[4] = 0.0f;
                    snapshotStatus[5] = 0.0f;
                    snapshotStatus[6] = 0.0f;
                    snapshotStatus[7] = -1.0f;
                    snapshotStatus[8] = -1.0f;
                    snapshotStatus[9] = 0.0f;
                    snapshotStatus[11] = 0.0f;
                    setStatus("Physics snapshot settings applied; recording restarted");
                } else {
                    setStatus("Physics snapshot settings saved");
                }
            }
            ImGui.sameLine();
            // Export uses the buffer text as typed, without passing it through resolveExportPath.
            if (ImGui.button("Export Now", 120, 0)) {
                exportSnapshot();
            }
            ImGui.sameLine();
            if (ImGui.button("Close", 120, 0)) ImGui.closeCurrentPopup();
            ImGui.endPopup();
        }

        // ── Load Popup ─────────────────────────────────
        if (openLoadPopup) {
            ImGui.openPopup("Load Graph");
            openLoadPopup = false;
        }
        if (ImGui.beginPopupModal("Load Graph", ImGuiWindowFlags.AlwaysAutoResize)) {
            ImGui.text("Path:");
            ImGui.setNextItemWidth(400);
            ImGui.inputText("##loadPath", loadPathBuffer);
            // The load is queued through pendingLoadPath instead of running here. graphPath takes
            // the typed path even when no pipeline exists.
            if (ImGui.button("Load", 120, 0)) {
                String path = loadPathBuffer.get().trim();
                if (!path.isEmpty()) {
                    String loadPath = path;
                    GraphPipelineManager loadPipeline = popupPipeline;
                    if (loadPipeline == null) {
                        setStatus("Load failed: no pipeline");
                    } else {
                        pendingLoadPath = loadPath;
                        graphApplyPending = false;
                        setStatus("Graph load queued");
                    }
                    graphPath = path;
                }
                ImGui.closeCurrentPopup();
            }
            ImGui.sameLine();
            if (ImGui.button("Cancel", 120, 0)) ImGui.closeCurrentPopup();
            ImGui.endPopup();
        }

        // ── Inspector Width ─────────────────────────────
        float runtimeHeight = 180f;
        float detailLeft = winW - inspectorWidth;
        float rightEdgeX = detailLeft;
        float dragHandleW = 6f;

        ImVec2 mouse = ImGui.getMousePos();
        boolean hoverEdge = mouse.x >= rightEdgeX - dragHandleW / 2f
                && mouse.x <= rightEdgeX + dragHandleW / 2f
                && mouse.y >= menuBarH && mouse.y <= winH - runtimeHeight;
        if (hoverEdge || resizingInspector) {
            ImGui.setMouseCursor(ImGuiMouseCursor.ResizeEW);
        }
        // Resizing starts on a left click over the handle and continues while the button is held,
        // even outside the band. With winW 1600, mouse.x 1100 gives width 500, mouse.x 1550 gives
        // 50 which is raised to 200, and mouse.x 100 gives 1500 which is capped at 1300.
        if (hoverEdge && ImGui.isMouseClicked(0)) {
            resizingInspector = true;
        }
        if (resizingInspector) {
            if (ImGui.isMouseDown(0)) {
                float newWidth = Math.max(200f, Math.min(winW - 300f, winW - mouse.x));
                inspectorWidth = newWidth;
            } else {
                resizingInspector = false;
            }
        }

        // ── Main Area: Tab Bar (Pipeline Graph | Animation SM) ────────
        float mainH = winH - runtimeHeight - menuBarH;
        ImGui.setNextWindowPos(0f, menuBarH, ImGuiCond.Always);
        ImGui.setNextWindowSize(winW - inspectorWidth, mainH, ImGuiCond.Always);
        ImGui.begin("##MainArea", ImGuiWindowFlags.NoTitleBar
                | ImGuiWindowFlags.NoMove | ImGuiWindowFlags.NoResize
                | ImGuiWindowFlags.NoCollapse | ImGuiWindowFlags.NoBringToFrontOnFocus);

        // Recorded so the inspector knows whether to show animation state details instead of the
        // node inspector.
        boolean animTabActive = false;
        if (ImGui.beginTabBar("##MainTabs", 0)) {
            if (ImGui.beginTabItem("Pipeline Graph")) {
                if (graph != null) {
                    // Apply only queues the request; reapplyGraph runs when handlePendingLoad
                    // processes it.
                    if (activePipeline != null && ImGui.button("Apply")) {
                        graphApplyPending = true;
                        setStatus("Graph apply queued");
                    }
                    ImGui.sameLine();
                    ImGui.textDisabled("(Apply graph edits to running pipeline)");
                    renderNodeEditor(graph);
                }
                ImGui.endTabItem();
            }

            if (ImGui.beginTabItem("Animation SM")) {
                animTabActive = true;
                animPanel.render(activePipeline);
                ImGui.endTabItem();
            }

            ImGui.endTabBar();
        }
        ImGui.end();

        // ── Inspector (right column) ───────────────────
        ImGui.setNextWindowPos(winW - inspectorWidth, menuBarH, ImGuiCond.Always);
        ImGui.setNextWindowSize(inspectorWidth, winH - runtimeHeight - menuBarH, ImGuiCond.Always);
        ImGui.begin("Inspector", ImGuiWindowFlags.NoMove | ImGuiWindowFlags.NoResize
                | ImGuiWindowFlags.NoCollapse);
        // The animation inspector needs the animation tab active, a live selection and an existing
        // state at the selected index; otherwise the graph node inspector is used.
        if (animTabActive && animPanel.selectionActive
                && animPanel.selectedStateIndex >= 0
                && animPanel.getState(animPanel.selectedStateIndex) != null) {
            animPanel.renderInspector(frameContext);
        } else {
            // If selectedNodeId names a node that is gone, neither the inspector nor the hint text
            // is drawn.
            boolean hasNode = graph != null && selectedNodeId >= 0;
            if (hasNode) {
                Node selectedNode = graph.getNode(selectedNodeId);
                if (selectedNode != null) {
                    nodeInspector.inspect(selectedNode, graph);
                }
            }
            if (!hasNode) {
                ImGui.textWrapped("Click a node in the graph to inspect it");
            }
        }
        ImGui.end();

        // ── Status Bar ─────────────────────────────────
        float toolbarH = 24f;
        ImGui.setNextWindowPos(0f, winH - runtimeHeight - toolbarH, ImGuiCond.Always);
        ImGui.setNextWindowSize(winW, toolbarH, ImGuiCond.Always);
        ImGui.begin("##StatusBar", ImGuiWindowFlags.NoTitleBar | ImGuiWindowFlags.NoMove
                | ImGuiWindowFlags.NoResize | ImGuiWindowFlags.NoScrollbar | ImGuiWindowFlags.NoCollapse);
        // Expiry is checked lazily: a message is cleared on the first frame drawn after its 3
        // seconds are up.
        if (!statusMessage.isEmpty()) {
            if (GLFW.glfwGetTime() < statusMessageExpiry) {
                ImGui.text(statusMessage);
            } else {
                statusMessage = "";
            }
        }
        ImGui.end();

        // ── Runtime Window (full width, bottom) ─────────────
        float runtimeTopY = winH - runtimeHeight;
        ImGui.setNextWindowPos(0, runtimeTopY, ImGuiCond.Always);
        ImGui.setNextWindowSize(winW, runtimeHeight, ImGuiCond.Always);
        ImGui.begin("FrameContext", ImGuiWindowFlags.NoMove | ImGuiWindowFlags.NoResize
                | ImGuiWindowFlags.NoCollapse);

        if (frameContext != null) {
            // fps is derived as 1/dt, so dt 0.016 gives 62.5; a zero or negative dt shows 0 to
            // avoid dividing by zero.
            float fps = frameContext.dt > 0 ? 1.0f / frameContext.dt : 0f;
            ImGui.text(String.format("dt: %.4f   fps: %.1f   totalTime: %.2f", frameContext.dt, fps, frameContext.totalTime));
            ImGui.separator();

            // Extras table
            Map<String, Object> extras = ((FrameContextAccessor) frameContext).jaltalix$getExtras();
            if (extras != null && !extras.isEmpty()) {
                if (ImGui.beginTable("##extras", 2)) {
                    ImGui.tableSetupColumn("Key", 0, 200);
                    ImGui.tableSetupColumn("Value", 0, 0);
                    ImGui.tableHeadersRow();
                    for (Map.Entry<String, Object> entry : extras.entrySet()) {
                        ImGui.tableNextRow();
                        ImGui.tableNextColumn();
                        ImGui.text(entry.getKey());
                        ImGui.tableNextColumn();
                        ImGui.text(formatExtraValue(entry.getKey(), entry.getValue()));
                    }
                    ImGui.endTable();
                }
            } else {
                ImGui.text("(no extras)");
            }
        }

        ImGui.end();
    }

    /**
     * Menu items run quick actions directly, but dialogs are only flagged here and opened later by
     * renderPanels. Save As and Load refill their buffers from graphPath each time they are
     * chosen.
     */
    final void renderMenuBar(GraphPipelineManager activePipeline, Graph graph) {
        if (ImGui.beginMenu("File")) {
            if (ImGui.menuItem("Save Graph")) {
                saveGraph(activePipeline, graph, graphPath);
            }
            if (ImGui.menuItem("Save Graph As...")) {
                savePathBuffer.set(graphPath);
                openSaveAsPopup = true;
            }
            if (ImGui.menuItem("Load Graph...")) {
                loadPathBuffer.set(graphPath);
                openLoadPopup = true;
            }
            ImGui.separator();
            if (ImGui.menuItem("Reset Layout")) {
                layoutDirty = true;
            }
            ImGui.endMenu();
        }
        if (ImGui.beginMenu("View")) {
            if (ImGui.menuItem("UI Settings...")) {
                fontPathBuffer.set(fontPath != null ? fontPath : "");
                openUiSettingsPopup = true;
            }
            ImGui.endMenu();
        }
        if (ImGui.beginMenu("Animation")) {
            if (ImGui.menuItem("Reload Anim Config")) {
                // The animation state-machine node takes precedence, and the basic VMD node is
                // used only when it is absent. If neither exists, nothing happens and no status is
                // shown.
                if (activePipeline != null && activePipeline.getAnimStateMachineNode() != null) {
                    activePipeline.getAnimStateMachineNode().reloadConfig();
                    setStatus("Animation config reload triggered");
                } else if (activePipeline != null && activePipeline.getBasicVmdStateMachineNode() != null) {
                    activePipeline.getBasicVmdStateMachineNode().reloadConfig();
                    setStatus("Animation config reload triggered");
                }
            }
            ImGui.endMenu();
        }
        if (ImGui.beginMenu("Physics Snapshot")) {
            // Both the label and the action read isRecording, so after a native stop the item
            // offers Start again.
            if (ImGui.menuItem(isRecording() ? "Stop Recording [O]" : "Start Recording [O]")) {
                if (isRecording()) stopSnapshotRecording(); else startSnapshotRecording();
            }
            if (ImGui.menuItem("Settings...")) openSnapshotPopup = true;
            ImGui.separator();
            if (ImGui.menuItem("Add Marker [I]")) addSnapshotMarker(activePipeline, "manual-marker");
            // Clear Capture wipes the native capture and both frame stores and zeroes the local
            // counters. A missing native symbol disables the API without a status message.
            if (ImGui.menuItem("Clear Capture")) if (snapshotApiAvailable) try { DataFlowBridge.dfPhysicsSnapshotClear(); FrameBuffer.reset(); FrameRecorder.clearFrames(); snapshotStatus[1] = 0f; snapshotStatus[4] = 0f; snapshotStatus[5] = 0f; snapshotStatus[6] = 0f; snapshotStatus[7] = -1f; snapshotStatus[8] = -1f; snapshotStatus[9] = 0f; snapshotStatus[11] = 0f; setStatus("Physics snapshot capture cleared"); } catch (UnsatisfiedLinkError error) { snapshotApiAvailable = false; }
            if (ImGui.menuItem("Export Snapshot")) exportSnapshot();
            ImGui.separator();
            // Shows 'idle' when not recording, and 'stopped' when recording is still set but
            // native slot 1 reports a stop. Float slots are truncated to int for display.
            ImGui.text(String.format("state=%s tier=%d frames=%d trigger=%s", isRecording() ? "recording" : recording ? "stopped" : "idle",
                (int) snapshotStatus[2], (int) snapshotStatus[6], triggerName(snapshotStatus[9])));
            ImGui.text(String.format("budget=%s used=%.1fMB kept=%.2fs worlds=%d",
                formatBudget(snapshotStatus[3]), snapshotStatus[4], snapshotStatus[11], (int) snapshotStatus[10]));
            ImGui.endMenu();
        }
    }

    /**
     * Draws the same four modal dialogs as renderPanels, driven by a single pipeline argument.
     * Each open flag is consumed into ImGui.openPopup and the matching modal handles its buttons.
     * Save writes at once, Load only queues through pendingLoadPath, and snapshot Apply commits
     * the drafts and pushes them when recording.
     */
    private void renderDialogs(GraphPipelineManager activePipeline) {
        if (openSaveAsPopup) { ImGui.openPopup("Save Graph As"); openSaveAsPopup = false; }
        if (ImGui.beginPopupModal("Save Graph As", ImGuiWindowFlags.AlwaysAutoResize)) {
            ImGui.text("Path:"); ImGui.setNextItemWidth(400); ImGui.inputText("##savePath", savePathBuffer);
            if (ImGui.button("Save", 120, 0)) { String p = savePathBuffer.get().trim(); if (!p.isEmpty()) { saveGraph(activePipeline, activePipeline != null ? activePipeline.getGraph() : null, p); graphPath = p; } ImGui.closeCurrentPopup(); }
            ImGui.sameLine(); if (ImGui.button("Cancel", 120, 0)) ImGui.closeCurrentPopup();
            ImGui.endPopup();
        }
        if (openUiSettingsPopup) { ImGui.openPopup("UI Settings"); openUiSettingsPopup = false; }
        if (ImGui.beginPopupModal("UI Settings", ImGuiWindowFlags.AlwaysAutoResize)) {
            ImGui.text("Font Path (empty = system default):"); ImGui.setNextItemWidth(400); ImGui.inputText("##fontPath", fontPathBuffer);
            float[] sizeArr = new float[]{fontSize}; ImGui.text("Font Size:"); ImGui.setNextItemWidth(300);
            if (ImGui.sliderFloat("##fontSize", sizeArr, 10f, 48f, "%.0f")) fontSize = sizeArr[0];
            if (ImGui.isItemDeactivatedAfterEdit()) { fontsDirty = true; saveUiSettings(); }
            float[] scaleArr = new float[]{uiScale}; ImGui.text("UI Scale:"); ImGui.setNextItemWidth(300);
            if (ImGui.sliderFloat("##uiScale", scaleArr, 0.5f, 3.0f, "%.2f")) { uiScale = scaleArr[0]; ImGui.getIO().setFontGlobalScale(uiScale); }
            if (ImGui.isItemDeactivatedAfterEdit()) saveUiSettings();
            ImGui.separator();
            if (ImGui.button("Apply Font", 140, 0)) { String np = fontPathBuffer.get().trim(); boolean c = !np.equals(fontPath != null ? fontPath : ""); fontPath = np; if (c) { fontsDirty = true; saveUiSettings(); setStatus("Font will be applied next frame"); } }
            ImGui.sameLine(); if (ImGui.button("Close", 140, 0)) ImGui.closeCurrentPopup();
            ImGui.endPopup();
        }
        if (openSnapshotPopup) {
            draftCaptureBodyStates = captureBodyStates; draftCaptureSubsteps = captureSubsteps; draftSnapshotTier = snapshotTier; draftBudgetMB = snapshotBudgetMB;
            ImGui.openPopup("Physics Snapshot"); openSnapshotPopup = false;
        }
        if (ImGui.beginPopupModal("Physics Snapshot", ImGuiWindowFlags.AlwaysAutoResize)) {
            ImBoolean bv = new ImBoolean(draftCaptureBodyStates), sv = new ImBoolean(draftCaptureSubsteps); ImBoolean mv = new ImBoolean(draftBudgetMB <= 0); int[] tA = new int[]{draftSnapshotTier}, bdA = new int[]{draftBudgetMB};
            ImGui.textWrapped("Manual workflow: use O to start/stop recording and I to add a marker. Automatic freeze triggers are disabled.");
            if (ImGui.checkbox("Capture Body States", bv)) draftCaptureBodyStates = bv.get();
            if (ImGui.checkbox("Capture Substeps", sv)) draftCaptureSubsteps = sv.get();
            ImGui.separator(); ImGui.text("Tier:"); ImGui.setNextItemWidth(260);
            if (ImGui.sliderInt("##snapshotTier", tA, 1, 3)) draftSnapshotTier = tA[0];
            if (ImGui.checkbox("Unlimited memory until manual stop", mv)) draftBudgetMB = mv.get() ? 0 : 2048;
            if (draftBudgetMB > 0) { ImGui.text("Memory Budget (MB):"); ImGui.setNextItemWidth(260); if (ImGui.sliderInt("##snapshotBudget", bdA, 128, 32768)) draftBudgetMB = bdA[0]; } else ImGui.text("Memory Budget: unlimited");
            ImGui.separator(); ImGui.text("Export Path:"); ImGui.setNextItemWidth(420); ImGui.inputText("##snapshotExportPath", exportPathBuffer);
            ImGui.textWrapped("Applying settings updates the next recording session. If recording is active right now, the current capture will be cleared and restarted.");
            if (ImGui.button("Apply", 120, 0)) { captureBodyStates = draftCaptureBodyStates; captureSubsteps = draftCaptureSubsteps; snapshotTier = draftSnapshotTier; snapshotBudgetMB = draftBudgetMB; saveUiSettings(); if (isRecording()) { pushSnapshotConfig(); snapshotStatus[0] = 1f; snapshotStatus[1] = 0f; snapshotStatus[4] = 0f; snapshotStatus[5] = 0f; snapshotStatus[6] = 0f; snapshotStatus[7] = -1f; snapshotStatus[8] = -1f; snapshotStatus[9] = 0f; snapshotStatus[11] = 0f; setStatus("Physics snapshot settings applied; recording restarted"); } else setStatus("Physics snapshot settings saved"); }
            ImGui.sameLine(); if (ImGui.button("Export Now", 120, 0)) exportSnapshot();
            ImGui.sameLine(); if (ImGui.button("Close", 120, 0)) ImGui.closeCurrentPopup();
            ImGui.endPopup();
        }
        if (openLoadPopup) { ImGui.openPopup("Load Graph"); openLoadPopup = false; }
        if (ImGui.beginPopupModal("Load Graph", ImGuiWindowFlags.AlwaysAutoResize)) {
            ImGui.text("Path:"); ImGui.setNextItemWidth(400); ImGui.inputText("##loadPath", loadPathBuffer);
            if (ImGui.button("Load", 120, 0)) { String p = loadPathBuffer.get().trim(); if (!p.isEmpty()) { String loadPath = p; GraphPipelineManager loadPipeline = activePipeline; if (loadPipeline == null) setStatus("Load failed: no pipeline"); else { pendingLoadPath = loadPath; graphApplyPending = false; setStatus("Graph load queued"); } graphPath = p; } ImGui.closeCurrentPopup(); }
            ImGui.sameLine(); if (ImGui.button("Cancel", 120, 0)) ImGui.closeCurrentPopup();
            ImGui.endPopup();
        }
    }

    /**
     * First captures the current ImNodes positions and ini state into the graph so they are
     * written with it. It then creates missing parent directories, writes the graph to path and
     * the layout to the profile's layout file. Any exception becomes a status message instead of
     * escaping the frame.
     */
    final void saveGraph(GraphPipelineManager activePipeline, Graph graph, String path) {
        if (activePipeline == null || graph == null) { setStatus("Save failed: no active graph"); return; }
        try {
            if (editorContext != null) ImNodes.editorContextSet(editorContext);
            applyEditorPositions(graph); graph.setEditorState(ImNodes.saveCurrentEditorStateToIniString());

            File dir = new File(path).getParentFile();
            // getParentFile is null for a bare file name, which is then resolved against the
            // working directory.
            if (dir != null && !dir.exists()) dir.mkdirs();
            activePipeline.saveGraphToFile(path);
            activePipeline.saveLayoutToFile(layoutFile());
            setStatus("Saved: " + path);
        } catch (Exception e) {
            setStatus("Save failed: " + e.getMessage());
            System.err.println("[JaltaLix] Save failed: " + e);
        }
    }

    /**
     * Queues a load for handlePendingLoad and cancels any pending apply; without a pipeline it
     * only reports the failure.
     */
    private void queueGraphLoad(GraphPipelineManager activePipeline, String path) {
        if (activePipeline == null) {
            setStatus("Load failed: no pipeline");
            return;
        }
        pendingLoadPath = path;
        graphApplyPending = false;
        setStatus("Graph load queued");
    }

    /**
     * Requires a non-null pipeline. On success, the layout is applied from the resolved layout
     * path and the editor state is reset like resetEditorState, except that pending flags are left
     * alone because the caller has already cleared them.
     */
    final void loadGraph(GraphPipelineManager activePipeline, String path) {
        try {
            if (activePipeline.loadGraphFromFile(path)) {
                activePipeline.applyLayoutFromFile(
                    ConfigPaths
                        .resolvePipelineLayout(CsmClientEnvironment.configDir(),
                                CsmClientEnvironment.gameDir(),
                                currentFlowProfile()).toString());
                linkAttrIds.clear(); attrKeys.clear(); nextAttrId = 1; selectedNodeId = -1; recreateEditorContext();
                layoutDirty = true;
                setStatus("Loaded: " + path);
            } else {
                setStatus("Load failed: pipeline init returned false");
            }
        } catch (Exception e) {
            setStatus("Load failed: " + e.getMessage());
            System.err.println("[JaltaLix] Load failed: " + e);
        }
    }

    /**
     * Each call replaces the previous message and restarts its 3 second display time.
     */
    final void setStatus(String msg) {
        this.statusMessage = msg;
        this.statusMessageExpiry = GLFW.glfwGetTime() + 3.0;
    }

    /**
     * Parses the current ImNodes ini text line by line. A '[node.N]' header selects node N, and
     * the next 'origin=x,y' line sets that node's editor position, after which another header is
     * needed. For example, '[node.7]' followed by 'origin=120.5,-40' sets node 7 to (120.5, -40);
     * nodes missing from the graph are ignored.
     */
    private static void applyEditorPositions(Graph graph) {
        String state = ImNodes.saveCurrentEditorStateToIniString();
        // With no editor state, the positions already stored in the graph are kept as they are.
        if (state == null || state.isEmpty()) return;

        Pattern nodePattern = Pattern.compile("\\[node\\.(\\d+)\\]");
        Pattern posPattern = Pattern.compile("origin=([\\-\\d.]+),([\\-\\d.]+)");

        String[] lines = state.split("\n");
        int currentNodeId = -1;
        for (String line : lines) {
            line = line.trim();
            // matches() requires the whole trimmed line to be the header, so lines that merely
            // contain the text are not treated as headers.
            Matcher nm = nodePattern.matcher(line);
            if (nm.matches()) {
                currentNodeId = Integer.parseInt(nm.group(1));
                continue;
            }
            if (currentNodeId >= 0) {
                Matcher pm = posPattern.matcher(line);
                if (pm.matches()) {
                    float ex = Float.parseFloat(pm.group(1));
                    float ey = Float.parseFloat(pm.group(2));
                    Node node = graph.getNode(currentNodeId);
                    if (node != null) { node.setEditorPosition(ex, ey); }
                    currentNodeId = -1;
                }
            }
        }
    }

    // ── Node Editor ────────────────────────────────────────────────────────

    final void renderNodeEditor(Graph graph) {
        // Draws every node with its ports, then every link whose ports can be resolved. It then
        // handles link creation, Delete-key removal, selection and the right-click add menu. The
        // editor context is set first because ImNodes draws into whichever context is current.
        Map<Integer, Node> nodes = graph.getNodes();
        if (nodes == null || nodes.isEmpty()) { ImGui.text("No nodes in graph"); return; }

        ImGui.beginChild("##NodeEditorChild", 0, 0);

        if (editorContext != null) {
            ImNodes.editorContextSet(editorContext);
        }
        ImNodes.beginNodeEditor();
        // Node positions must be set inside beginNodeEditor, so the deferred layout runs here,
        // once per reset.
        if (layoutDirty) { layoutNodes(graph); layoutDirty = false; }

        for (Node node : nodes.values()) {
            ImNodes.beginNode(node.getId());
            ImNodes.beginNodeTitleBar();
            ImGui.text(node.getDisplayName());
            ImNodes.endNodeTitleBar();

            for (var e : node.getInputs().entrySet()) {
                ImNodes.beginInputAttribute(attributeId(node.getId(), e.getKey(), false));
                ImGui.text(e.getKey());
                ImNodes.endInputAttribute();
            }
            for (var e : node.getOutputs().entrySet()) {
                ImNodes.beginOutputAttribute(attributeId(node.getId(), e.getKey(), true));
                // Indents each output label so its right edge sits near 80 px, aligning outputs to
                // the right; a name wider than 80 gives a negative indent.
                ImGui.indent(80 - ImGui.calcTextSize(e.getKey()).x);
                ImGui.text(e.getKey());
                ImNodes.endOutputAttribute();
            }
            ImNodes.endNode();
        }

        // Links refer to ports by id, so each port name is found by scanning the node's port map;
        // links to missing nodes or ports are skipped.
        for (Link link : graph.getLinks().values()) {
            Node fromNode = nodes.get(link.getFromNodeId());
            Node toNode = nodes.get(link.getToNodeId());
            if (fromNode == null || toNode == null) continue;
            String outKey = null;
            for (var oe : fromNode.getOutputs().entrySet()) {
                if (oe.getValue().getId() == link.getFromPortId()) { outKey = oe.getKey(); break; }
            }
            String inKey = null;
            for (var ie : toNode.getInputs().entrySet()) {
                if (ie.getValue().getId() == link.getToPortId()) { inKey = ie.getKey(); break; }
            }
            if (outKey != null && inKey != null) {
                int fromAttr = attributeId(link.getFromNodeId(), outKey, true);
                int toAttr = attributeId(link.getToNodeId(), inKey, false);
                // ImNodes link ids reuse the graph's link ids, which lets the Delete handler pass
                // selected ids straight to removeLink.
                ImNodes.link(link.getId(), fromAttr, toAttr);
            }
        }

        // The minimap must be drawn before endNodeEditor.
        ImNodes.miniMap(0.15f, ImNodesMiniMapLocation.BottomRight);

        ImNodes.endNodeEditor();

        // Queries for created links, selection and hover are only valid after endNodeEditor.
        ImInt startAttr = new ImInt();
        ImInt endAttr = new ImInt();
        if (ImNodes.isLinkCreated(startAttr, endAttr)) {
            String fromKey = attrKeys.get(startAttr.get());
            String toKey = attrKeys.get(endAttr.get());
            if (fromKey != null && toKey != null) {
                // Keys split into node id, port name and 'O' or 'I', so port names are assumed to
                // contain no colon. The 'O' marker decides the source, so the link runs from
                // output to input whichever attribute ImNodes reports first: '3:in:I' with
                // '1:out:O' links node 1's out to node 3's in.
                String[] fp = fromKey.split(":"), tp = toKey.split(":");
                boolean fromOut = "O".equals(fp[2]);
                if (fromOut) graph.linkByName(Integer.parseInt(fp[0]), fp[1], Integer.parseInt(tp[0]), tp[1]);
                else graph.linkByName(Integer.parseInt(tp[0]), tp[1], Integer.parseInt(fp[0]), fp[1]);
            }
        }

        // Delete selected links+nodes with Delete key
        if (ImGui.isKeyPressed(261) /* GLFW_KEY_DELETE */ && !ImGui.getIO().getWantTextInput()) {
            // Links are removed before nodes. For each removed node, its attribute keys are
            // dropped from both maps; the prefix includes the colon so node 1 does not match keys
            // of node 12.
            int numLinks = ImNodes.numSelectedLinks();
            if (numLinks > 0) {
                int[] linkIds = new int[numLinks];
                ImNodes.getSelectedLinks(linkIds);
                for (int lid : linkIds) graph.removeLink(lid);
            }
            int numNodes = ImNodes.numSelectedNodes();
            if (numNodes > 0) {
                int[] nodeIds = new int[numNodes];
                ImNodes.getSelectedNodes(nodeIds);
                for (int nid : nodeIds) {
                    graph.removeNode(nid);
                    String prefix = nid + ":";
                    List<Integer> ids = new ArrayList<>();
                    linkAttrIds.entrySet().removeIf(en -> {
                        if (en.getKey().startsWith(prefix)) { ids.add(en.getValue()); return true; }
                        return false;
                    });
                    for (int id : ids) attrKeys.remove(id);
                }
                selectedNodeId = -1;
            }
        }

        // The first selected node drives the inspector; with none selected, the previous id is
        // kept.
        int sn = ImNodes.numSelectedNodes();
        if (sn > 0) {
            int[] selected = new int[sn];
            ImNodes.getSelectedNodes(selected);
            selectedNodeId = selected[0];
        }

        // A right-click anywhere in the editor child opens the add menu and stores the click
        // position for placing the new node.
        if (ImGui.isWindowHovered() && ImGui.isMouseClicked(1)) {
            ImGui.openPopup("##PipelineAddNode");
            ImVec2 mp = ImGui.getMousePos();
            contextMenuX = mp.x; contextMenuY = mp.y;
        }

        renderAddNodeMenu(graph);

        ImGui.endChild();
    }

    /**
     * Each row is fully qualified class name, menu label, category. Classes are loaded by name
     * only when picked, so an entry whose class cannot be loaded fails at that moment with a
     * status message.
     */
    private static final String[][] nodeTypeTable = {
        // model/
        {"com.zalbetro.ngengine.nodes.model.PmxModelNode",           "PMX Model",          "Model"},
        {"com.zalbetro.ngengine.nodes.model.ModelUpdateNode",        "Model Update",       "Model"},
        {"com.zalbetro.ngengine.nodes.model.RenderOutputNode",       "Render Output",      "Model"},
        {"com.zalbetro.ngengine.nodes.model.VmdMotionNode",          "VMD Motion",         "Model"},
        // humanoid/
        {"com.zalbetro.ngengine.nodes.humanoid.HumanoidDetectNode",  "Humanoid Detect",    "Humanoid"},
        {"com.zalbetro.ngengine.nodes.humanoid.Humanoid2PmxNode",    "Humanoid -> PMX",    "Humanoid"},
        {"com.zalbetro.ngengine.nodes.humanoid.HumanoidUpdateNode",  "Humanoid Update",    "Humanoid"},
        {"com.zalbetro.ngengine.nodes.humanoid.VmdHumanoidNode",     "VMD Humanoid",       "Humanoid"},
        {"com.zalbetro.ngengine.nodes.humanoid.Humanoid2RagdollNode","Humanoid -> Ragdoll", "Humanoid"},
        {"com.zalbetro.ngengine.nodes.humanoid.Ragdoll2HumanoidNode","Ragdoll -> Humanoid",  "Humanoid"},
        // mm/ (Motion Matching)
        {"com.zalbetro.ngengine.nodes.mm.Mmdb3DatabaseNode",       "MMDB3 Database",        "Motion Matching"},
        {"com.zalbetro.ngengine.nodes.mm.MM3RuntimeNode",           "MM3 Runtime",           "Motion Matching"},
        {"com.zalbetro.ngengine.nodes.mm.Mm3ToHumanoidNode",        "MM3 -> Humanoid",       "Motion Matching"},
        {"com.zalbetro.ngengine.nodes.mm.Mm3FeatureSchemaNode",     "MM3 Feature Schema",    "Motion Matching"},
        {"com.zalbetro.ngengine.nodes.mm.TrajectorySimNode",        "Trajectory Sim",        "Motion Matching"},
        {"com.zalbetro.ngengine.nodes.mm.LegRetargetNode",          "Leg Retarget",          "Motion Matching"},
        {"com.zalbetro.ngengine.nodes.mm.SimInputNode",             "Sim Input",             "Motion Matching"},
        {"com.zalbetro.ngengine.nodes.mm.RootMotionNode",           "Root Motion",           "Motion Matching"},
        {"com.zalbetro.ngengine.nodes.mm.BvhSkelOffsetNode",        "BVH Skel Offset",       "Motion Matching"},
        // control/
        {"com.zalbetro.ngengine.nodes.control.LandControllerNode",   "Land Controller",    "Control"},
        {"com.zalbetro.ngengine.nodes.control.ModeDetectorNode",     "Mode Detector",      "Control"},
        // physics/
        {"com.zalbetro.ngengine.nodes.physics.PhysicsWorldNode",    "Physics World",      "Physics"},
        {"com.zalbetro.ngengine.nodes.physics.PdControllerNode",    "PD Controller",      "Physics"},
        {"com.zalbetro.ngengine.nodes.physics.PmxSkel2RBNode",      "PMX Skel -> RB",     "Physics"},
        {"com.zalbetro.ngengine.nodes.physics.RB2PmxSkelNode",       "RB -> PMX Skel",     "Physics"},
        {"com.zalbetro.ngengine.nodes.physics.TerrainAdaptNode",     "Terrain Adapt",      "Physics"},
        // data/
        {"com.zalbetro.ngengine.nodes.data.InputDataNode",           "Input Data",         "Data"},
        {"com.zalbetro.ngengine.nodes.data.TerrainDataNode",         "Terrain Data",       "Data"},
        {"com.zalbetro.ngengine.nodes.data.TerrainScannerNode",      "Terrain Scanner",    "Data"},
        // math/
        {"com.zalbetro.ngengine.nodes.math.FloatConstantNode",       "Float Constant",     "Math"},
        {"com.zalbetro.ngengine.nodes.math.SineWaveNode",            "Sine Wave",          "Math"},
        {"com.zalbetro.ngengine.nodes.math.Vec3ComposeNode",         "Vec3 Compose",       "Math"},
        // render/
        {"com.zalbetro.ngengine.nodes.render.DebugRenderBonesNode",    "Debug Render Bones",    "Render"},
        {"com.zalbetro.ngengine.nodes.render.DebugRenderHumanoidNode", "Debug Render Humanoid", "Render"},
        {"com.zalbetro.ngengine.nodes.render.DebugRenderPhysicsNode",  "Debug Render Physics",  "Render"},
        {"com.zalbetro.ngengine.nodes.render.DebugRenderPdNode",       "Debug Render PD",       "Render"},
        {"com.zalbetro.ngengine.nodes.render.TrajectoryRenderNode",   "Trajectory Render",     "Render"},
        {"com.zalbetro.ngengine.nodes.render.TerrainRenderNode",     "Terrain Render",        "Render"},
        {"com.zalbetro.ngengine.nodes.render.ClipFeatureRenderNode", "Clip Feature Render",  "Render"},
        // debug/
        {"com.zalbetro.ngengine.nodes.debug.PrintNode",              "Print",              "Debug"},
        // csm/ (CSM-specific nodes)
        {"net.norterio.jaltalix.core.nodes.McInputDataNode",         "MC Input Data",       "CSM"},
        {"net.norterio.jaltalix.core.nodes.McStateDetectorNode",     "MC State Detector",   "CSM"},
        {"net.norterio.jaltalix.core.nodes.McBodyInterpolationNode", "MC Body Interpolation","CSM"},
        {"net.norterio.jaltalix.core.nodes.McWorldSyncNode",         "MC World Sync",       "CSM"},
        {"net.norterio.jaltalix.core.nodes.McJumpControllerNode",    "MC Jump Controller",  "CSM"},
        {"net.norterio.jaltalix.core.nodes.AnimStateMachineNode",    "Anim State Machine",  "CSM"},
        {"net.norterio.jaltalix.core.nodes.ExpressionLayerNode",     "Expression Layer",    "CSM"},
        {"net.norterio.jaltalix.core.nodes.CsmTerrainAdaptNode",     "CSM Terrain Adapt",   "CSM"},
        {"net.norterio.jaltalix.core.nodes.HumanoidBlendNode",       "Humanoid Blend",      "CSM"},
    };

    /**
     * Groups the table by category in a TreeMap, so submenus appear in alphabetical order while
     * entries keep table order. A chosen entry is created by reflection through its no-argument
     * constructor, added to the graph, and placed at the stored right-click screen position.
     */
    private void renderAddNodeMenu(Graph graph) {
        if (!ImGui.beginPopup("##PipelineAddNode")) return;

        // Rebuilt on every frame the popup is open.
        Map<String, List<String[]>> categories = new TreeMap<>();
        for (String[] entry : nodeTypeTable) {
            categories.computeIfAbsent(entry[2], k -> new ArrayList<>()).add(entry);
        }

        for (var cat : categories.entrySet()) {
            if (ImGui.beginMenu(cat.getKey())) {
                for (String[] entry : cat.getValue()) {
                    if (ImGui.menuItem(entry[1])) {
                        try {
                            Node node = (Node) Class.forName(entry[0]).getDeclaredConstructor().newInstance();
                            graph.addNode(node);
                            ImNodes.setNodeScreenSpacePos(node.getId(), contextMenuX, contextMenuY);
                            setStatus("Added: " + entry[1]);
                        } catch (Exception e) {
                            setStatus("Failed to add " + entry[1] + ": " + e.getMessage());
                        }
                    }
                }
                ImGui.endMenu();
            }
        }

        ImGui.endPopup();
    }

    /**
     * Builds the key (node 5's output 'pose' gives '5:pose:O'), returns its existing id or assigns
     * nextAttrId, and records the reverse mapping so link events can be decoded.
     */
    private int attributeId(int nodeId, String portName, boolean isOutput) {
        String key = nodeId + ":" + portName + ":" + (isOutput ? "O" : "I");
        int id = linkAttrIds.computeIfAbsent(key, k -> nextAttrId++);
        attrKeys.put(id, key);
        return id;
    }

    /**
     * Frees the old pipeline context before replacing it; the animation context is unaffected.
     */
    private void recreateEditorContext() {
        if (editorContext != null) ImNodes.editorContextFree(editorContext);
        editorContext = ImNodes.editorContextCreate();
    }

    /**
     * If any node has a non-zero stored position, all stored positions are applied and the saved
     * ini state is restored, with panning reset when restore fails. Otherwise nodes are placed in
     * columns by dependency depth, where depth is one more than the deepest connected upstream
     * node already seen. For example, depth 2, third in its column, gives x 30+2·250=530 and y
     * 30+2·140=310.
     */
    private static void layoutNodes(Graph graph) {
        boolean hasEditorPositions = false;
        for (var node : graph.getNodes().values()) {
            // A node at exactly (0,0) counts as unplaced; the scan stops at the first placed node.
            if (node.getEditorX() != 0 || node.getEditorY() != 0) { hasEditorPositions = true; break; }
        }
        if (hasEditorPositions) {
            for (var node : graph.getNodes().values()) {
                ImNodes.setNodeEditorSpacePos(node.getId(), node.getEditorX(), node.getEditorY());
            }
            if (!restoreEditorState(graph)) {
                ImNodes.editorContextResetPanning(0, 0);
            }
            return;
        }

        List<Node> sorted;
        // If sorting throws, map order is used; upstream nodes not yet visited then add no depth,
        // so a node may land in an earlier column.
        try { sorted = graph.topologicalSort(); } catch (Exception e) { sorted = new ArrayList<>(graph.getNodes().values()); }
        if (sorted.isEmpty()) return;

        Map<Integer, Integer> depth = new HashMap<>();
        for (Node node : sorted) {
            int maxInputDepth = -1;
            for (InputPort input : node.getInputs().values()) {
                // Unconnected inputs add nothing, so a node with no connected inputs gets depth 0.
                if (!input.isConnected()) continue;
                Integer dd = depth.get(input.getConnectedOutput().getOwnerNode().getId());
                if (dd != null && dd > maxInputDepth) maxInputDepth = dd;
            }
            depth.put(node.getId(), maxInputDepth + 1);
        }

        // The TreeMap orders columns by depth; within a column, order follows the sorted list.
        Map<Integer, List<Node>> columns = new TreeMap<>();
        for (Node node : sorted) {
            int d = depth.getOrDefault(node.getId(), 0);
            columns.computeIfAbsent(d, k -> new ArrayList<>()).add(node);
        }

        float colWidth = 250f, padding = 30f, spacing = 140f;
        for (var entry : columns.entrySet()) {
            int col = entry.getKey();
            List<Node> colNodes = entry.getValue();
            float x = padding + col * colWidth;
            for (int i = 0; i < colNodes.size(); i++) {
                ImNodes.setNodeEditorSpacePos(colNodes.get(i).getId(), x, padding + i * spacing);
            }
        }
        ImNodes.editorContextResetPanning(0, 0);
    }

    /**
     * Loads the graph's saved ini state only if every '[node.N]' in it names a node still in the
     * graph. A single missing node rejects the whole state, so stale entries are never mixed with
     * current ones. Returns whether the state was loaded.
     */
    private static boolean restoreEditorState(Graph graph) {
        String state = graph != null ? graph.getEditorState() : null;
        if (state == null || state.isEmpty()) return false;
        Matcher matcher = nodeIdPattern.matcher(state);
        while (matcher.find()) {
            int nodeId = Integer.parseInt(matcher.group(1));
            if (graph == null || graph.getNode(nodeId) == null) {
                System.err.println("[JaltaLix] Skipping stale ImNodes editor state due to missing node " + nodeId);
                return false;
            }
        }
        ImNodes.loadCurrentEditorStateFromIniString(state, state.length());
        return true;
    }

    // ── Animation SM Panel ─────────────────────────────────────────────────

    private void renderAnimPanel(GraphPipelineManager activePipeline) {
        animPanel.render(activePipeline);
    }

    /**
     * Draws the same dt, fps and extras table as the FrameContext strip in renderPanels;
     * frameContext must be non-null.
     */
    private static void renderFrameContextInfo(FrameContext frameContext) {
        float fps = frameContext.dt > 0 ? 1.0f / frameContext.dt : 0f;
        ImGui.text(String.format("dt: %.4f   fps: %.1f   totalTime: %.2f", frameContext.dt, fps, frameContext.totalTime));
        ImGui.separator();

        Map<String, Object> extras = ((FrameContextAccessor) frameContext).jaltalix$getExtras();
        if (extras == null || extras.isEmpty()) {
            ImGui.text("(no extras)");
            return;
        }

        if (ImGui.beginTable("##extras", 2)) {
            ImGui.tableSetupColumn("Key", 0, 200);
            ImGui.tableSetupColumn("Value", 0, 0);
            ImGui.tableHeadersRow();
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                ImGui.tableNextRow();
                ImGui.tableNextColumn();
                ImGui.text(entry.getKey());
                ImGui.tableNextColumn();
                ImGui.text(formatExtraValue(entry.getKey(), entry.getValue()));
            }
            ImGui.endTable();
        }
    }

    // ── Physics Snapshot ──────────────────────────────────────────────────

    final boolean pushSnapshotConfig() {
        // Sends the committed settings and the recording state to the native layer. The constant
        // zero arguments and the three tuning fields are passed through unchanged.
        if (!snapshotApiAvailable) return false;
        // A budget of 0 means no budget limit (unlimited)
        long budgetBytes = snapshotBudgetMB <= 0 ? 0L : Math.max(64L, snapshotBudgetMB) * 1024L * 1024L;
        try {
            DataFlowBridge.dfPhysicsSnapshotConfigure(
                    recording ? 1 : 0,
                    snapshotTier,
                    budgetBytes,
                    captureBodyStates ? 1 : 0,
                    captureSubsteps ? 1 : 0,
                    0,
                    0,
                    snapshotSolverIterations,
                    0,
                    snapshotSpeedLimit,
                    0,
                    snapshotSpeedScale
            );
            return true;
        } catch (UnsatisfiedLinkError error) {
            snapshotApiAvailable = false;
            setStatus("Physics snapshot API unavailable");
            return false;
        }
    }

    /**
     * Copies at most 12 floats from the native status. A shorter array leaves the remaining slots
     * unchanged, and a null one changes nothing.
     */
    final void pollSnapshotStatus() {
        if (!snapshotApiAvailable) return;
        double now = GLFW.glfwGetTime();
        // Throttles polling to once per 0.25 s, about every 15th frame at 60 fps.
        if (now - lastStatusPollTime < 0.25) return;
        lastStatusPollTime = now;
        try {
            float[] status = DataFlowBridge.dfPhysicsSnapshotGetStatus();
            if (status != null) {
                int len = Math.min(status.length, snapshotStatus.length);
                System.arraycopy(status, 0, snapshotStatus, 0, len);
            }
        } catch (UnsatisfiedLinkError error) {
            snapshotApiAvailable = false;
            setStatus("Physics snapshot API unavailable");
        }
    }

    /**
     * Truncates the float code; 0 and any unlisted code show as 'none'. exportSnapshot sets slot 9
     * to 7, which shows as 'export'.
     */
    private static String triggerName(float triggerCode) {
        return switch ((int) triggerCode) {
            case 1 -> "manual";
            case 2 -> "tele";
            case 3 -> "substeps";
            case 4 -> "dRel";
            case 5 -> "rel";
            case 6 -> "nan";
            case 7 -> "export";
            case 8 -> "overflow";
            default -> "none";
        };
    }

    /**
     * 2048 gives '2048MB'; 0 or a negative value gives 'unlimited'.
     */
    private static String formatBudget(float budgetMb) {
        if (budgetMb <= 0f) return "unlimited";
        return String.format("%.0fMB", budgetMb);
    }

    /**
     * Absolute, normalized snapshot folder under the current game directory.
     */
    private static Path snapshotDirectory() {
        return CsmClientEnvironment.gameDir().resolve(snapshotDirRelative).toAbsolutePath().normalize();
    }

    /**
     * Cleans a stored export path. Empty or unparsable input gives the current snapshot folder,
     * relative paths are kept as typed, and absolute paths are normalized. An absolute path ending
     * in the snapshot folder but outside the current game directory, inside a recognised
     * development run tree, is replaced by the current folder, so settings copied between run
     * directories do not export into another run.
     */
    private static String resolveExportPath(String configuredPath) {
        Path snapshotDir = snapshotDirectory();
        String trimmed = configuredPath != null ? configuredPath.trim() : "";
        if (trimmed.isEmpty()) return snapshotDir.toString();

        Path configured;
        try {
            configured = Path.of(trimmed);
        } catch (InvalidPathException ex) {
            return snapshotDir.toString();
        }

        if (!configured.isAbsolute()) return trimmed;

        Path normalized = configured.toAbsolutePath().normalize();
        Path currentGameDir = CsmClientEnvironment.gameDir().toAbsolutePath().normalize();
        // Separators are unified to backslashes and the text lowercased, so the run-tree checks
        // match whatever the separator or case.
        String pathString = normalized.toString().replace('/', '\\').toLowerCase(Locale.ROOT);
        boolean looksLikeStaleRun = normalized.endsWith(snapshotDirRelative)
            && !normalized.startsWith(currentGameDir)
            && (pathString.contains("\\fabric\\run\\")
            || pathString.contains("\\fabric\\runs\\client\\")
            || pathString.contains("\\neoforge\\run\\")
            || pathString.contains("\\neoforge\\runs\\client\\"));
        if (looksLikeStaleRun) return snapshotDir.toString();

        return normalized.toString();
    }

    /**
     * Same copy the dialogs make when they open: drafts take the committed values.
     */
    private void resetDraftSettings() {
        draftCaptureBodyStates = captureBodyStates;
        draftCaptureSubsteps = captureSubsteps;
        draftSnapshotTier = snapshotTier;
        draftBudgetMB = snapshotBudgetMB;
    }

    /**
     * Only a native result of 0 counts as success. It then ends recording locally, sets slot 9 to
     * code 7, and writes two JSON sidecars from FrameBuffer and FrameRecorder into the same
     * folder. A sidecar IOException is reported, but the physics export still counts as done.
     */
    final String exportSnapshot() {
        if (!snapshotApiAvailable) {
            setStatus("Physics snapshot API unavailable");
            return "Snapshot API unavailable";
        }
        String path = exportPathBuffer.get().trim();
        if (path.isEmpty()) {
            setStatus("Snapshot export failed: empty path");
            return "Snapshot export failed: empty path";
        }
        try {
            int result = DataFlowBridge.dfPhysicsSnapshotExport(path);
            if (result == 0) {
                setRecordingFlags(false, false);
                recording = false;
                snapshotStatus[0] = 1.0f;
                snapshotStatus[1] = 1.0f;
                snapshotStatus[9] = 7.0f;

                // The export path is treated as a directory, created if missing before the
                // sidecars are written.
                Path dir = Path.of(path);
                try {
                    // Export provenance + attachment snapshot alongside physics
                    writeBlendProvenance(dir);
                    writeAttachmentSnapshot(dir);
                    setStatus("Physics snapshot + provenance + attachment exported: " + path);
                    return "Snapshot exported: " + path;
                } catch (IOException ex) {
                    setStatus("Physics snapshot exported, sidecar export failed: " + ex.getMessage());
                    return "Snapshot exported, sidecar export failed: " + ex.getMessage();
                }
            }
            setStatus("Physics snapshot export failed: code " + result);
            return "Snapshot export failed: code " + result;
        } catch (UnsatisfiedLinkError error) {
            snapshotApiAvailable = false;
            setStatus("Physics snapshot API unavailable");
            return "Snapshot API unavailable";
        }
    }

    /**
     * Creates the folder first; the provenance file covers as many frames as FrameBuffer reports.
     */
    private static void writeBlendProvenance(Path dir) throws IOException {
        Files.createDirectories(dir);
        MotionExporter.exportFrames(FrameBuffer.getFrameCount(), dir.resolve("blend_provenance.json"));
    }

    /**
     * Creates the folder first; the attachment file covers as many frames as FrameRecorder
     * reports.
     */
    private static void writeAttachmentSnapshot(Path dir) throws IOException {
        Files.createDirectories(dir);
        PoseJsonExporter.exportFrames(FrameRecorder.getCount(), dir.resolve("attachment_snapshot.json"));
    }

    // ── Extras formatting ──────────────────────────────────────────────────

    static String formatExtraValue(String key, Object value) {
        // Null gives 'null', and keys the state detector treats as item-type parameters get its
        // own description. Float arrays of up to 6 items are listed to 3 decimals, so {1,2,3}
        // gives '[1.000, 2.000, 3.000]'; longer arrays show only their length, like 'float[7]'.
        // Float and Double use 4 decimals; anything else uses toString.
        if (value == null) return "null";
        if (McStateDetectorNode.isItemTypeParam(key)) {
            return McStateDetectorNode.describeConditionValue(key, value);
        }
        if (value instanceof float[]) {
            float[] arr = (float[]) value;
            if (arr.length <= 6) {
                StringBuilder sb = new StringBuilder("[");
                for (int i = 0; i < arr.length; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(String.format("%.3f", arr[i]));
                }
                sb.append("]");
                return sb.toString();
            }
            return "float[" + arr.length + "]";
        }
        if (value instanceof Float) return String.format("%.4f", value);
        if (value instanceof Double) return String.format("%.4f", value);
        return value.toString();
    }

    // ── UI scaling ─────────────────────────────────────────────────────────

    final void loadUiSettings() {
        // A missing file keeps the defaults. Each property falls back to its default, and
        // out-of-range values are clamped after parsing, so fontSize 60 becomes 48 and budget -5
        // becomes 0. A parse error stops at that property and skips the clamping, keeping the
        // values read so far.
        File f = ConfigPaths.resolveDebugConfig(CsmClientEnvironment.configDir()).toFile();
        if (!f.exists()) return;
        try (FileInputStream in = new FileInputStream(f)) {
            Properties props = new Properties();
            props.load(in);
            fontSize = Float.parseFloat(props.getProperty("fontSize", "16.0"));
            uiScale = Float.parseFloat(props.getProperty("uiScale", "1.0"));
            fontPath = props.getProperty("fontPath", "");
            snapshotTier = Integer.parseInt(props.getProperty("snapshotTier", "2"));
            snapshotBudgetMB = Integer.parseInt(props.getProperty("snapshotBudgetMB", "0"));
            captureBodyStates = Boolean.parseBoolean(props.getProperty("snapshotCaptureBodyStates", "true"));
            captureSubsteps = Boolean.parseBoolean(props.getProperty("snapshotCaptureSubsteps", "true"));
            // The export path passes through resolveExportPath so paths pointing into another run
            // directory are redirected.
            exportPathBuffer.set(resolveExportPath(props.getProperty("snapshotExportPath", defaultExportPath)));
            if (fontSize < 10f) fontSize = 10f; if (fontSize > 48f) fontSize = 48f;
            if (uiScale < 0.5f) uiScale = 0.5f; if (uiScale > 3f) uiScale = 3f;
            if (snapshotTier < 1) snapshotTier = 1; if (snapshotTier > 3) snapshotTier = 3;
            if (snapshotBudgetMB < 0) snapshotBudgetMB = 0; if (snapshotBudgetMB > 32768) snapshotBudgetMB = 32768;
            System.out.println("[JaltaLix] UI config loaded: fontSize=" + fontSize + " uiScale=" + uiScale + " fontPath=" + fontPath);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to load UI config: " + e);
        }
    }

    /**
     * Rewrites the whole properties file from the current fields, creating its directory if
     * needed; failures are only logged.
     */
    final void saveUiSettings() {
        try {
            File f = new File(uiSettingsFile);
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            Properties props = new Properties();
            props.setProperty("fontSize", String.valueOf(fontSize));
            props.setProperty("uiScale", String.valueOf(uiScale));
            props.setProperty("fontPath", fontPath != null ? fontPath : "");
            props.setProperty("snapshotTier", String.valueOf(snapshotTier));
            props.setProperty("snapshotBudgetMB", String.valueOf(snapshotBudgetMB));
            props.setProperty("snapshotCaptureBodyStates", String.valueOf(captureBodyStates));
            props.setProperty("snapshotCaptureSubsteps", String.valueOf(captureSubsteps));
            props.setProperty("snapshotExportPath", exportPathBuffer.get());
            try (FileOutputStream out = new FileOutputStream(f)) {
                props.store(out, "JaltaLix Debug Window UI Settings");
            }
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to save UI config: " + e);
        }
    }

    /**
     * Clears and refills the font atlas, then shuts down and re-initialises both backends so the
     * renderer recreates its GL objects, including the font texture, from the new atlas. It must
     * run with the debug context current and outside an ImGui frame, as renderFrame does.
     */
    final void rebuildFonts() {
        ImGuiIO io = ImGui.getIO();
        io.getFonts().clear();
        loadFonts(io);
        rendererBackend.shutdown();
        platformBackend.shutdown();
        platformBackend.init(window, true);
        rendererBackend.init("#version 330 core");
        fontsDirty = false;
        System.out.println("[JaltaLix] Fonts rebuilt: size=" + fontSize);
    }

    // ── Shutdown ───────────────────────────────────────────────────────────

    public final void shutdownDebugWindow() {
        // Returns at once when no window exists. Otherwise it auto-saves the graph, its layout and
        // the animation layout, then destroys everything in dependency order: editor contexts
        // before the ImNodes context, backends before the ImGui context, and the GLFW window last.
        // The caller's context is restored afterwards.
        if (window == 0L) return;
        long mcCtx = GLFW.glfwGetCurrentContext();
        GLCapabilities mcGlCaps = GL.getCapabilities();
        GLFW.glfwMakeContextCurrent(window);
        GL.setCapabilities(glCapabilities);

        // Save failures are only logged so teardown continues.
        if (activePipeline != null && activePipeline.getGraph() != null) {
            try {
                if (editorContext != null) ImNodes.editorContextSet(editorContext);
                applyEditorPositions(activePipeline.getGraph());
                activePipeline.getGraph().setEditorState(ImNodes.saveCurrentEditorStateToIniString());
                activePipeline.saveGraphToFile(graphPath);
                activePipeline.saveLayoutToFile(layoutFile());
                System.out.println("[JaltaLix] Auto-saved graph params to: " + graphPath);
            } catch (Exception e) {
                System.err.println("[JaltaLix] Auto-save on cleanup failed: " + e);
            }
        }

        try {
            // The animation editor context is made current so its layout is saved from its own
            // positions.
            if (animEditorContext != null) ImNodes.editorContextSet(animEditorContext);
            animPanel.saveLayout();
        } catch (Exception e) {
            System.err.println("[JaltaLix] Anim layout save failed: " + e);
        }

        // Cleared so a later window starts by resetting editor state against whichever pipeline
        // arrives next.
        activePipeline = null;
        lastPipeline = null;
        lastGraph = null;

        if (editorContext != null) { ImNodes.editorContextFree(editorContext); editorContext = null; }
        if (animEditorContext != null) { ImNodes.editorContextFree(animEditorContext); animEditorContext = null; }
        ImNodes.destroyContext();
        if (rendererBackend != null) { rendererBackend.shutdown(); rendererBackend = null; }
        if (platformBackend != null) { platformBackend.shutdown(); platformBackend = null; }
        ImGui.destroyContext();
        GLFW.glfwDestroyWindow(window);
        window = 0L;
        windowOpen = false;

        GLFW.glfwMakeContextCurrent(mcCtx);
        // Capabilities can be null when no context was current on entry, so they are restored only
        // when present.
        if (mcGlCaps != null) GL.setCapabilities(mcGlCaps);
        System.out.println("[JaltaLix] Debug window cleaned up");
    }
}
