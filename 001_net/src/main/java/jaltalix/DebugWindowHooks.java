/*
 * Implements the client debug hooks by running a separate GLFW window with an ImGui and ImNodes
 * interface, keeping all of its state in one DebugWindow instance. toggle creates that window
 * lazily on first use, with its own GL context, ImGui context, two node-editor contexts and
 * backends; later calls hide it or show it again. renderFrame draws one frame into that window,
 * switching to its context and restoring the caller's context and GL capabilities afterwards.
 * Graph loads and applies requested in the UI are only queued there, and
 * flushPendingPipelineActions carries them out against a pipeline. Snapshot recording, markers,
 * export and shutdown are delegated to DebugWindow.
 */
package jaltalix;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;

import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.ImVec2;
import imgui.extension.imnodes.ImNodes;
import imgui.gl3.ImGuiImplGl3;
import imgui.glfw.ImGuiImplGlfw;
import imgui.type.ImBoolean;

import java.util.Map;
import java.util.Objects;

import net.norterio.jaltalix.client.runtime.CsmClientDebugHooks;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.mixin.FrameContextAccessor;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;

public final class DebugWindowHooks implements CsmClientDebugHooks {

    // Loads imgui's native library now: without it, construction fails with a LinkageError and the bootstrap keeps the no-op hooks.
    static { ImGui.getVersion(); }

    /**
     * Holds the window handle, backends, editor contexts, popup flags, drafts and queued actions
     * that every hook method reads and writes.
     */
    private final DebugWindow debugWindow = new DebugWindow();

    /**
     * Hides an open window, re-shows a hidden one that already exists, and otherwise builds the
     * window and every context it needs.
     */
    @Override
    public void toggle() {
        if (debugWindow.windowOpen) {
            debugWindow.hideDebugWindow();
            return;
        }
        if (debugWindow.windowOpen) {
            GLFW.glfwShowWindow(debugWindow.window);
            GLFW.glfwFocusWindow(debugWindow.window);
            return;
        }
        // A window that was created earlier and then hidden is shown again without rebuilding any
        // context; layoutDirty is set so the panel layout is applied again on the next frame.
        if (debugWindow.window != 0L) {
            GLFW.glfwShowWindow(debugWindow.window);
            GLFW.glfwFocusWindow(debugWindow.window);
            debugWindow.layoutDirty = true;
            debugWindow.windowOpen = true;
            return;
        }
        // Creating the window and its GL capabilities changes the current context, so the caller's
        // context and capabilities are saved here and put back at the end, letting the caller keep
        // rendering on its own context.
        long previousContext = GLFW.glfwGetCurrentContext();
        GLCapabilities previousCapabilities = GL.getCapabilities();
        // Hints are reset first so hints left by other window creation don't carry over; the
        // requested 3.3 core, forward-compatible context matches the "#version 330 core" shader
        // version given to the renderer backend below.
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        debugWindow.window = GLFW.glfwCreateWindow(1600, 900, "JaltaLix Debug", 0L, 0L);
        // On failure the caller's context is restored and window stays 0 with windowOpen false, so
        // the next toggle tries the full creation again.
        if (debugWindow.window == 0L) {
            System.err.println("[JaltaLix] Failed to create debug window");
            GLFW.glfwMakeContextCurrent(previousContext);
            return;
        }
        // The new context must be current before GL.createCapabilities and backend init; its
        // capabilities are kept so renderFrame can switch back to them.
        GLFW.glfwMakeContextCurrent(debugWindow.window);
        debugWindow.glCapabilities = GL.createCapabilities();
        ImGui.createContext();
        ImGuiIO io = ImGui.getIO();
        io.addConfigFlags(1);
        // A null ini filename stops ImGui from reading or writing its own ini file; UI settings
        // come from loadUiSettings instead.
        io.setIniFilename(null);
        // Settings are loaded before fonts and before uiScale is read for the global font scale.
        debugWindow.loadUiSettings();
        debugWindow.loadFonts(io);
        io.setFontGlobalScale(debugWindow.uiScale);
        ImNodes.createContext();
        // Two separate editor contexts keep the pipeline graph editor and the animation panel's
        // node editor from sharing view state.
        debugWindow.editorContext = ImNodes.editorContextCreate();
        debugWindow.animEditorContext = ImNodes.editorContextCreate();
        debugWindow.animPanel.editorContext = debugWindow.animEditorContext;
        debugWindow.platformBackend = new ImGuiImplGlfw();
        // Passing true lets the GLFW backend install its input callbacks on the debug window.
        debugWindow.platformBackend.init(debugWindow.window, true);
        debugWindow.rendererBackend = new ImGuiImplGl3();
        debugWindow.rendererBackend.init("#version 330 core");
        // Both flags are set only after every init step above has run.
        debugWindow.layoutDirty = true;
        debugWindow.windowOpen = true;
        System.out.println("[JaltaLix] Debug window opened");
        GLFW.glfwMakeContextCurrent(previousContext);
        GL.setCapabilities(previousCapabilities);
    }

    @Override
    public boolean isOpen() {
        return debugWindow.windowOpen;
    }

    @Override
    public String toggleSnapshotRecording() {
        // Returns whatever message the start or stop call produces.
        return debugWindow.isRecording() ? debugWindow.stopSnapshotRecording() : debugWindow.startSnapshotRecording();
    }

    @Override
    public String addSnapshotMarker(GraphPipelineManager pipeline, String label) {
        return debugWindow.addSnapshotMarker(pipeline, label);
    }

    @Override
    public String exportSnapshot() {
        return debugWindow.exportSnapshot();
    }

    @Override
    public void renderFrame(GraphPipelineManager pipeline) {
        DebugWindow win = debugWindow;
        // Nothing is drawn while the window is hidden or was never created.
        if (!win.windowOpen || win.window == 0L) {
            return;
        }

        // When the default graph file changes, graphPath follows it only if it was blank or still
        // equal to the old default; a path the user chose is kept. Example: old default "a",
        // graphPath "a", new default "b" gives graphPath "b"; graphPath "custom" stays "custom".
        String defaultGraphFile = DebugWindow.defaultGraphFile();
        if (!Objects.equals(win.defaultGraphPath, defaultGraphFile)) {
            String oldDefault = win.defaultGraphPath;
            win.defaultGraphPath = defaultGraphFile;
            if (win.graphPath == null || win.graphPath.isBlank() || Objects.equals(win.graphPath, oldDefault)) {
                win.graphPath = defaultGraphFile;
            }
            win.resetEditorState();
            win.animPanel.reset();
            // With no pipeline passed at such a change, the cached pipeline is dropped so the UI
            // does not keep showing a stale one.
            if (pipeline == null) {
                win.activePipeline = null;
            }
        }
        // A null pipeline falls back to the last non-null one passed in, so the UI keeps working
        // on frames where the caller has none.
        if (pipeline != null) {
            win.activePipeline = pipeline;
        }
        if (pipeline == null) {
            pipeline = win.activePipeline;
        }
        // Closing the window only hides it; the close flag is cleared so the window isn't hidden
        // again right after a later re-show.
        if (GLFW.glfwWindowShouldClose(win.window)) {
            win.hideDebugWindow();
            GLFW.glfwSetWindowShouldClose(win.window, false);
            return;
        }

        // LWJGL keeps GL capabilities per thread and does not switch them with the context, so
        // both are switched together here and restored together at the end.
        long previousContext = GLFW.glfwGetCurrentContext();
        GLCapabilities previousCapabilities = GL.getCapabilities();
        GLFW.glfwMakeContextCurrent(win.window);
        GL.setCapabilities(win.glCapabilities);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        int[] frameBufferWidth = new int[1];
        int[] frameBufferHeight = new int[1];
        // The viewport uses the framebuffer size in pixels, which can differ from the window size
        // on high-DPI displays.
        GLFW.glfwGetFramebufferSize(win.window, frameBufferWidth, frameBufferHeight);
        GL11.glViewport(0, 0, frameBufferWidth[0], frameBufferHeight[0]);
        GL11.glClearColor(0.12f, 0.12f, 0.12f, 1.0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

        // Fonts are rebuilt between frames, before newFrame, because the font atlas must not
        // change while a frame is being built.
        if (win.fontsDirty) {
            win.rebuildFonts();
        }

        win.platformBackend.newFrame();
        win.rendererBackend.newFrame();
        ImGui.newFrame();

        Graph currentPipe = pipeline != null ? pipeline.getGraph() : null;
        // Editor state is reset when either the pipeline object or its graph changes, for example
        // after a load replaces the graph.
        if (pipeline != win.lastPipeline || currentPipe != win.lastGraph) {
            win.resetEditorState();
            win.lastPipeline = pipeline;
            win.lastGraph = currentPipe;
        }

        Graph graph = pipeline != null ? pipeline.getGraph() : null;
        FrameContext frameContext = pipeline != null ? pipeline.getFrameContext() : null;
        ImVec2 displaySize = ImGui.getIO().getDisplaySize();
        float displayWidth = displaySize.x;
        float displayHeight = displaySize.y;
        float menuBarHeight = 0.0f;
        win.pollSnapshotStatus();

        if (ImGui.beginMainMenuBar()) {
            // Captured so every panel starts below the menu bar; stays 0 when the bar is not
            // drawn.
            menuBarHeight = ImGui.getWindowHeight();
            win.renderMenuBar(pipeline, graph);
            ImGui.endMainMenuBar();
        }

        // Each open flag is one-shot: the popup is opened once from this same ID scope as its
        // beginPopupModal, then the flag is cleared.
        if (win.openSaveAsPopup) {
            ImGui.openPopup("Save Graph As");
            win.openSaveAsPopup = false;
        }
        if (ImGui.beginPopupModal("Save Graph As", 64)) {
            ImGui.text("Path:");
            ImGui.setNextItemWidth(400.0f);
            ImGui.inputText("##savePath", win.savePathBuffer);
            if (ImGui.button("Save", 120.0f, 0.0f)) {
                // The path is trimmed; an empty one saves nothing, yet the popup still closes.
                String savePath = win.savePathBuffer.get().trim();
                if (!savePath.isEmpty()) {
                    win.saveGraph(pipeline, pipeline != null ? pipeline.getGraph() : null, savePath);
                    win.graphPath = savePath;
                }
                ImGui.closeCurrentPopup();
            }
            ImGui.sameLine();
            if (ImGui.button("Cancel", 120.0f, 0.0f)) {
                ImGui.closeCurrentPopup();
            }
            ImGui.endPopup();
        }

        if (win.openUiSettingsPopup) {
            ImGui.openPopup("UI Settings");
            win.openUiSettingsPopup = false;
        }
        if (ImGui.beginPopupModal("UI Settings", 64)) {
            ImGui.text("Font Path (empty = system default):");
            ImGui.setNextItemWidth(400.0f);
            ImGui.inputText("##fontPath", win.fontPathBuffer);
            
            // ImGui widgets take single-element arrays as in/out values.
            float[] fontSizeArr = {win.fontSize};
            ImGui.text("Font Size:");
            ImGui.setNextItemWidth(300.0f);
            if (ImGui.sliderFloat("##fontSize", fontSizeArr, 10.0f, 48.0f, "%.0f")) {
                win.fontSize = fontSizeArr[0];
            }
            // Font size changes set fontsDirty only when the slider is released, so the atlas is
            // not rebuilt on every drag step; UI scale, by contrast, is applied live because it
            // only changes the global scale.
            if (ImGui.isItemDeactivatedAfterEdit()) {
                win.fontsDirty = true;
                win.saveUiSettings();
            }

            float[] uiScaleArr = {win.uiScale};
            ImGui.text("UI Scale:");
            ImGui.setNextItemWidth(300.0f);
            if (ImGui.sliderFloat("##uiScale", uiScaleArr, 0.5f, 3.0f, "%.2f")) {
                win.uiScale = uiScaleArr[0];
                ImGui.getIO().setFontGlobalScale(win.uiScale);
            }
            if (ImGui.isItemDeactivatedAfterEdit()) {
                win.saveUiSettings();
            }
            
            ImGui.separator();
            if (ImGui.button("Apply Font", 140.0f, 0.0f)) {
                String newFontPath = win.fontPathBuffer.get().trim();
                // A null fontPath counts as empty, so rebuild and save happen only on a real
                // change. Example: fontPath null and buffer "  " trims to "", which equals "", so
                // nothing is marked dirty.
                boolean fontChanged = !newFontPath.equals(win.fontPath != null ? win.fontPath : "");
                win.fontPath = newFontPath;
                if (fontChanged) {
                    win.fontsDirty = true;
                    win.saveUiSettings();
                    win.setStatus("Font will be applied next frame");
                }
            }
            ImGui.sameLine();
            if (ImGui.button("Close", 140.0f, 0.0f)) {
                ImGui.closeCurrentPopup();
            }
            ImGui.endPopup();
        }

        // Edits go to draft copies, so Close discards them and only Apply commits them.
        if (win.openSnapshotPopup) {
            win.draftCaptureBodyStates = win.captureBodyStates;
            win.draftCaptureSubsteps = win.captureSubsteps;
            win.draftSnapshotTier = win.snapshotTier;
            win.draftBudgetMB = win.snapshotBudgetMB;
            ImGui.openPopup("Physics Snapshot");
            win.openSnapshotPopup = false;
        }
        if (ImGui.beginPopupModal("Physics Snapshot", 64)) {
            ImBoolean captureBodyStatesArr = new ImBoolean(win.draftCaptureBodyStates);
            ImBoolean captureSubstepsArr = new ImBoolean(win.draftCaptureSubsteps);
            // A budget of 0 or less means unlimited; unchecking the box restores a 2048 MB budget.
            ImBoolean unlimitedBudget = new ImBoolean(win.draftBudgetMB <= 0);
            int[] snapshotTierArr = {win.draftSnapshotTier};
            int[] snapshotBudgetArr = {win.draftBudgetMB};

            ImGui.textWrapped("Manual workflow: use O to start/stop recording and I to add a marker. Automatic freeze triggers are disabled.");

            if (ImGui.checkbox("Capture Body States", captureBodyStatesArr)) {
                win.draftCaptureBodyStates = captureBodyStatesArr.get();
            }
            if (ImGui.checkbox("Capture Substeps", captureSubstepsArr)) {
                win.draftCaptureSubsteps = captureSubstepsArr.get();
            }

            ImGui.separator();
            ImGui.text("Tier:");
            ImGui.setNextItemWidth(260.0f);
            if (ImGui.sliderInt("##snapshotTier", snapshotTierArr, 1, 3)) {
                win.draftSnapshotTier = snapshotTierArr[0];
            }

            if (ImGui.checkbox("Unlimited memory until manual stop", unlimitedBudget)) {
                win.draftBudgetMB = unlimitedBudget.get() ? 0 : 2048;
            }
            // The budget slider appears only with a finite budget and clamps it to 128 through
            // 32768 MB.
            if (win.draftBudgetMB > 0) {
                ImGui.text("Memory Budget (MB):");
                ImGui.setNextItemWidth(260.0f);
                if (ImGui.sliderInt("##snapshotBudget", snapshotBudgetArr, 128, 32768)) {
                    win.draftBudgetMB = snapshotBudgetArr[0];
                }
            } else {
                ImGui.text("Memory Budget: unlimited");
            }

            ImGui.separator();
            ImGui.text("Export Path:");
            ImGui.setNextItemWidth(420.0f);
            ImGui.inputText("##snapshotExportPath", win.exportPathBuffer);
            ImGui.textWrapped("Applying settings updates the next recording session. If recording is active right now, the current capture will be cleared and restarted.");

            if (ImGui.button("Apply", 120.0f, 0.0f)) {
                win.captureBodyStates = win.draftCaptureBodyStates;
                win.captureSubsteps = win.draftCaptureSubsteps;
                win.snapshotTier = win.draftSnapshotTier;
                win.snapshotBudgetMB = win.draftBudgetMB;
                win.saveUiSettings();
                // While recording, the new config is pushed and chosen snapshotStatus slots are
                // overwritten in place so the shown status matches a restarted capture.
                if (win.isRecording()) {
                    win.pushSnapshotConfig();
                    win.snapshotStatus[0] = 1.0f;
                    win.snapshotStatus[1] = 0.0f;
                    win.snapshotStatus[4] = 0.0f;
                    win.snapshotStatus[5] = 0.0f;
                    win.snapshotStatus[6] = 0.0f;
                    win.snapshotStatus[7] = -1.0f;
                    win.snapshotStatus[8] = -1.0f;
                    win.snapshotStatus[9] = 0.0f;
                    win.snapshotStatus[11] = 0.0f;
                    win.setStatus("Physics snapshot settings applied; recording restarted");
                } else {
                    win.setStatus("Physics snapshot settings saved");
                }
            }
            ImGui.sameLine();
            // The message returned by exportSnapshot is not used here.
            if (ImGui.button("Export Now", 120.0f, 0.0f)) {
                win.exportSnapshot();
            }
            ImGui.sameLine();
            if (ImGui.button("Close", 120.0f, 0.0f)) {
                ImGui.closeCurrentPopup();
            }
            ImGui.endPopup();
        }

        if (win.openLoadPopup) {
            ImGui.openPopup("Load Graph");
            win.openLoadPopup = false;
        }
        if (ImGui.beginPopupModal("Load Graph", 64)) {
            ImGui.text("Path:");
            ImGui.setNextItemWidth(400.0f);
            ImGui.inputText("##loadPath", win.loadPathBuffer);
            // Loading is only queued: pendingLoadPath is set and any queued apply is cancelled,
            // and flushPendingPipelineActions performs the load. graphPath is updated even when no
            // pipeline exists.
            if (ImGui.button("Load", 120.0f, 0.0f)) {
                String loadPath = win.loadPathBuffer.get().trim();
                if (!loadPath.isEmpty()) {
                    if (pipeline != null) {
                        win.pendingLoadPath = loadPath;
                        win.graphApplyPending = false;
                        win.setStatus("Graph load queued");
                    } else {
                        win.setStatus("Load failed: no pipeline");
                    }
                    win.graphPath = loadPath;
                }
                ImGui.closeCurrentPopup();
            }
            ImGui.sameLine();
            if (ImGui.button("Cancel", 120.0f, 0.0f)) {
                ImGui.closeCurrentPopup();
            }
            ImGui.endPopup();
        }

        // The splitter is the inspector's left edge, with a 3-pixel hot zone each side, active
        // only between the menu bar and the bottom 180-pixel panel.
        float splitterX = displayWidth - win.inspectorWidth;
        ImVec2 mousePos = ImGui.getMousePos();
        boolean nearSplitter = mousePos.x >= splitterX - 3.0f && mousePos.x <= splitterX + 3.0f
            && mousePos.y >= menuBarHeight && mousePos.y <= displayHeight - 180.0f;
        if (nearSplitter || win.resizingInspector) {
            ImGui.setMouseCursor(4);
        }
        if (nearSplitter && ImGui.isMouseClicked(0)) {
            win.resizingInspector = true;
        }
        if (win.resizingInspector) {
            // Resizing continues while the button stays down even if the cursor leaves the hot
            // zone. Width is clamped to at least 200 while leaving 300 for the main area: with
            // display width 1600, mouse x 1500 gives 100, raised to 200, and mouse x 100 gives
            // 1500, lowered to 1300.
            if (ImGui.isMouseDown(0)) {
                win.inspectorWidth = Math.max(200.0f, Math.min(displayWidth - 300.0f, displayWidth - mousePos.x));
            } else {
                win.resizingInspector = false;
            }
        }

        ImGui.setNextWindowPos(0.0f, menuBarHeight, 1);
        ImGui.setNextWindowSize(displayWidth - win.inspectorWidth, displayHeight - 180.0f - menuBarHeight, 1);
        ImGui.begin("##MainArea", 8231);
        boolean animTabActive = false;
        if (ImGui.beginTabBar("##MainTabs", 0)) {
            if (ImGui.beginTabItem("Pipeline Graph")) {
                if (graph != null) {
                    // Apply only sets graphApplyPending; reapplyGraph runs later in
                    // flushPendingPipelineActions.
                    if (pipeline != null && ImGui.button("Apply")) {
                        win.graphApplyPending = true;
                        win.setStatus("Graph apply queued");
                    }
                    ImGui.sameLine();
                    ImGui.textDisabled("(Apply graph edits to running pipeline)");
                    win.renderNodeEditor(graph);
                }
                ImGui.endTabItem();
            }
            if (ImGui.beginTabItem("Animation SM")) {
                animTabActive = true;
                win.animPanel.render(pipeline);
                ImGui.endTabItem();
            }
            ImGui.endTabBar();
        }
        ImGui.end();

        ImGui.setNextWindowPos(displayWidth - win.inspectorWidth, menuBarHeight, 1);
        ImGui.setNextWindowSize(win.inspectorWidth, displayHeight - 180.0f - menuBarHeight, 1);
        ImGui.begin("Inspector", 38);
        // Animation state is inspected only while its tab is active and the selected index
        // resolves to a state; otherwise a selected graph node is shown, with a negative
        // selectedNodeId meaning none selected.
        boolean inspectAnim = animTabActive
            && win.animPanel.selectionActive
            && win.animPanel.selectedStateIndex >= 0
            && win.animPanel.getState(win.animPanel.selectedStateIndex) != null;
        if (inspectAnim) {
            win.animPanel.renderInspector(frameContext);
        } else if (graph != null && win.selectedNodeId >= 0) {
            Node selected = graph.getNode(win.selectedNodeId);
            // An id with no matching node leaves the inspector blank, without the hint text.
            if (selected != null) {
                win.nodeInspector.inspect(selected, graph);
            }
        } else {
            ImGui.textWrapped("Click a node in the graph to inspect it");
        }
        ImGui.end();

        float statusBarHeight = 24.0f;
        ImGui.setNextWindowPos(0.0f, displayHeight - 180.0f - statusBarHeight, 1);
        ImGui.setNextWindowSize(displayWidth, statusBarHeight, 1);
        ImGui.begin("##StatusBar", 47);
        // The message stays until GLFW time passes statusMessageExpiry, then it is cleared so
        // later frames skip the check.
        if (!win.statusMessage.isEmpty()) {
            if (GLFW.glfwGetTime() < win.statusMessageExpiry) {
                ImGui.text(win.statusMessage);
            } else {
                win.statusMessage = "";
            }
        }
        ImGui.end();

        ImGui.setNextWindowPos(0.0f, displayHeight - 180.0f, 1);
        ImGui.setNextWindowSize(displayWidth, 180.0f, 1);
        ImGui.begin("FrameContext", 38);
        if (frameContext != null) {
            // dt of 0 or less shows 0 fps rather than dividing by zero; dt 0.016 gives 62.5 fps.
            float fps = frameContext.dt > 0.0f ? 1.0f / frameContext.dt : 0.0f;
            ImGui.text(String.format("dt: %.4f   fps: %.1f   totalTime: %.2f", frameContext.dt, fps, frameContext.totalTime));
            ImGui.separator();

            // The extras map is reached by casting to the accessor interface that exposes it.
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
                        ImGui.text(DebugWindow.formatExtraValue(entry.getKey(), entry.getValue()));
                    }
                    ImGui.endTable();
                }
            } else {
                ImGui.text("(no extras)");
            }
        }
        ImGui.end();

        // The frame is drawn and swapped, then the caller's context and capabilities are restored
        // so its own rendering continues unaffected.
        ImGui.render();
        win.rendererBackend.renderDrawData(ImGui.getDrawData());
        GLFW.glfwSwapBuffers(win.window);
        GLFW.glfwMakeContextCurrent(previousContext);
        GL.setCapabilities(previousCapabilities);
    }

    @Override
    public void flushPendingPipelineActions(GraphPipelineManager pipeline) {
        DebugWindow win = debugWindow;
        // Without a pipeline, queued actions are dropped with a failure status; if both were
        // queued, the apply message overwrites the load message.
        if (pipeline == null) {
            if (win.pendingLoadPath != null) {
                win.pendingLoadPath = null;
                win.setStatus("Load failed: no pipeline");
            }
            if (win.graphApplyPending) {
                win.graphApplyPending = false;
                win.setStatus("Graph apply failed: no pipeline");
            }
            return;
        }
        // A load runs before any apply and clears graphApplyPending, so a queued apply is not
        // performed after a load in the same call.
        if (win.pendingLoadPath != null) {
            String pendingLoadPath = win.pendingLoadPath;
            win.pendingLoadPath = null;
            win.graphApplyPending = false;
            win.loadGraph(pipeline, pendingLoadPath);
        }
        if (win.graphApplyPending) {
            win.graphApplyPending = false;
            // reapplyGraph reports success as a boolean, which picks the status message.
            boolean ok = pipeline.reapplyGraph();
            win.setStatus(ok ? "Graph applied successfully" : "Graph apply failed (check console)");
        }
    }

    @Override
    public void cleanup() {
        // Delegates teardown of the window and its contexts to DebugWindow.
        debugWindow.shutdownDebugWindow();
    }
}
