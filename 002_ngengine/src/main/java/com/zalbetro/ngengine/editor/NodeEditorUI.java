/*
 * Draws the editor's three ImGui windows each frame (a control toolbar, an imnodes canvas for the
 * draft graph and an inspector for the selected node) and turns user actions into draft edits,
 * applies, and disk saves or loads through LiveGraphManager. render ticks the status timer, then
 * draws toolbar, canvas and inspector in that order; the canvas and inspector draw the draft
 * graph, while title-bar and pin colors come from the live graph. init must run before render to
 * create the imnodes contexts, and shutdown frees them. Node positions reach imnodes in two ways:
 * posInitFrames pushes each node's stored editorX/editorY for a few frames, while
 * pendingEditorState loads a whole saved INI editor state once. Saving reverses this by parsing
 * that INI back into node positions.
 */
package com.zalbetro.ngengine.editor;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphSerializer;
import com.zalbetro.ngengine.graph.InputPort;
import com.zalbetro.ngengine.graph.Link;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.NodeStatus;
import com.zalbetro.ngengine.graph.OutputPort;
import com.zalbetro.ngengine.nodes.mm.DbHandle;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.nodes.model.MeshHandle;
import com.zalbetro.ngengine.nodes.model.ModelHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;
import com.zalbetro.ngengine.nodes.model.RigidBodyHandle;
import com.zalbetro.ngengine.runtime.GraphTransaction;
import com.zalbetro.ngengine.runtime.LiveGraphManager;
import com.zalbetro.ngengine.util.AssetScanner;

import imgui.ImGui;
import imgui.extension.imnodes.ImNodes;
import imgui.extension.imnodes.ImNodesEditorContext;
import imgui.extension.imnodes.flag.ImNodesCol;
import imgui.extension.imnodes.flag.ImNodesMiniMapLocation;
import imgui.extension.imnodes.flag.ImNodesPinShape;
import imgui.flag.ImGuiKey;
import imgui.type.ImInt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

/**
 * Main editor UI facade that delegates to specialized UI classes.
 *
 * <p>Composes three helpers:</p>
 * <ul>
 *   <li>{@link PropertyInspector} — inspector panel for node editing</li>
 *   <li>{@link NodePalette} — right-click to add nodes</li>
 *   <li>{@link EditorState} — selection and status tracking</li>
 * </ul>
 *
 * <p>This class handles:</p>
 * <ul>
 *   <li>Toolbar (Apply, Cancel, Save, Load, presets)</li>
 *   <li>Main node editor canvas</li>
 *   <li>High-level layout and window management</li>
 * </ul>
 */
public class NodeEditorUI {

    /**
     * Relative path, so the auto-save file resolves against the process working directory;
     * autoSave, saveOnExit and loadStartupPipeline all use it.
     */
    private static final String AUTO_SAVE_PATH = "ngengine_pipeline.json";

    // ---- Imnodes context ----
    private ImNodesEditorContext editorContext;

    // ---- Sub-UIs (composed) ----
    private final NodePalette palette;
    /**
     * The inspector and selection state are created here, while the palette is passed in by the
     * caller.
     */
    private final PropertyInspector inspector;
    private final EditorState state;

    // ---- Reusable ImGui int holders ----
    private final ImInt linkStartAttr = new ImInt();
    /**
     * These holders receive imnodes results from isLinkCreated and isLinkDestroyed and are reused
     * every frame instead of being reallocated.
     */
    private final ImInt linkEndAttr = new ImInt();
    private final ImInt destroyedLinkId = new ImInt();
    /**
     * Frames left during which stored node positions are applied.
     * Set to 3 after a draft is replaced without a saved editor state.
     */
    private int posInitFrames = 3;
    /**
     * Editor state INI string to load once after the next node editor pass,
     * then cleared so it is not re-applied.
     */
    private String pendingEditorState;

    // ---- Available presets ----
    private final DefaultPipelineBuilder.Preset[] presets = DefaultPipelineBuilder.Preset.values();

    // ==================== Lifecycle ====================

    public NodeEditorUI(NodePalette palette) {
        this.palette = palette;
        this.inspector = new PropertyInspector();
        this.state = new EditorState();
    }

    /**
     * Must run before the first render, since renderNodeEditor makes editorContext current and
     * every canvas call depends on it.
     */
    public void init() {
        ImNodes.createContext();
        editorContext = ImNodes.editorContextCreate();
    }

    /**
     * The editor context is freed before the global imnodes context is destroyed, and nulling it
     * makes a later autoSave skip the INI capture instead of using a freed context.
     */
    public void shutdown() {
        if (editorContext != null) {
            ImNodes.editorContextFree(editorContext);
            editorContext = null;
        }
        ImNodes.destroyContext();
    }

    /**
     * Auto-save the live pipeline on exit, if there is one.
     */
    public void saveOnExit(LiveGraphManager manager) {
        // Saves the live graph rather than the draft, so draft edits that were never applied are
        // not written on exit.
        Graph live = manager.getLiveGraph();
        if (live == null) return;
        autoSave(live);
        System.out.println("[Exit] Auto-saved pipeline to " + AUTO_SAVE_PATH);
    }

    // ==================== Rendering ====================

    /**
     * Render the complete node editor UI.
     */
    public void render(LiveGraphManager manager, FrameContext ctx) {
        // Ticking first lets a status whose timer just ran out disappear before the toolbar draws
        // it this frame.
        state.update(ctx.dt);
        // The same draft reference is handed to both the canvas and the inspector for this frame.
        Graph draft = manager.getDraftGraph();
        renderToolbar(manager, ctx);
        renderNodeEditor(draft, manager);
        renderInspectorWindow(draft, manager);
    }

    // ==================== Toolbar ====================

    private void renderToolbar(LiveGraphManager manager, FrameContext ctx) {
        // Every begin here is matched by the end at the bottom of this method, including when a
        // button press takes an early branch.
        ImGui.begin("Graph Control");

        // Live/dirty indicator
        if (manager.isLive()) {
            ImGui.textColored(0.2f, 0.9f, 0.2f, 1f, "LIVE");
        } else {
            ImGui.textColored(0.9f, 0.9f, 0.2f, 1f, "NO LIVE GRAPH");
        }

        ImGui.sameLine();
        // The modified marker sits on the same line as the LIVE indicator and only shows when the
        // draft differs from what was last applied.
        if (manager.isDirty()) {
            ImGui.textColored(0.9f, 0.6f, 0.2f, 1f, "(Draft Modified)");
        }

        // Primary actions
        if (ImGui.button("Apply")) {
            // On success the draft is also written to the auto-save file; on failure only the
            // status text changes.
            applyAndAutoSave(manager, ctx);
        }

        ImGui.sameLine();
        if (ImGui.button("Cancel")) {
            // Only the draft is touched; the live graph keeps running unchanged.
            manager.cancelDraft();
            state.setStatus("Draft reverted to last applied state", 3f);
        }

        ImGui.sameLine();
        ImGui.separator();

        // Disk operations
        ImGui.sameLine();
        if (ImGui.button("Save")) {
            // Save writes the draft, so unapplied edits are included in the chosen file.
            saveGraph(manager.getDraftGraph());
        }
        ImGui.sameLine();
        if (ImGui.button("Load")) {
            loadGraph(manager);
        }

        // Preset dropdown
        ImGui.sameLine();
        ImGui.separator();

        ImGui.sameLine();
        // Fixes the combo at 160 pixels; the matching pop runs after the combo whether or not it
        // opened.
        ImGui.pushItemWidth(160);
        // The preview text is fixed, so the combo never displays which preset is current.
        if (ImGui.beginCombo("Preset", "(Load Preset...)")) {
            for (DefaultPipelineBuilder.Preset preset : presets) {
                if (ImGui.selectable(preset.label)) {
                    Graph presetGraph = DefaultPipelineBuilder.build(preset);
                    // The preset replaces only the draft; nothing runs until Apply.
                    manager.replaceDraft(presetGraph);
                    // No editor state comes with a preset, so the stored node positions are pushed
                    // into imnodes over the next three canvas passes.
                    posInitFrames = 3;  // reset so topology change picks up
                    state.setStatus("Loaded preset: " + preset.label +
                                    " — click Apply to activate", 4f);
                }
            }
            ImGui.endCombo();
        }
        ImGui.popItemWidth();

        // Status message
        String status = state.getStatusMessage();
        // update clears the message to empty once its timer expires, which hides this line.
        if (!status.isEmpty()) {
            ImGui.textWrapped(status);
        }

        // Node count
        Graph draft = manager.getDraftGraph();
        // Counts come from the draft, so they reflect unapplied edits.
        ImGui.text("Nodes: " + draft.getNodes().size() + "  Links: " + draft.getLinks().size());

        ImGui.end();
    }

    // ==================== Apply + Auto-Save ====================

    private void applyAndAutoSave(LiveGraphManager manager, FrameContext ctx) {
        GraphTransaction.Result result = manager.applyDraft(ctx);
        if (result.success) {
            state.setStatus("Applied successfully!", 3f);
            // Saved only after a successful apply, so the file always holds a graph that applied;
            // a failed apply leaves the previous file untouched.
            autoSave(manager.getDraftGraph());
        } else {
            state.setStatus("Apply failed: " + result.errorMessage, 5f);
        }
    }

    /**
     * Capture the editor state into the graph (including node positions),
     * then write the graph to disk as JSON.
     */
    private void autoSave(Graph graph) {
        // Any exception, including file errors, is caught and logged, so a failed save never
        // breaks out of the frame or the exit path.
        try {
            if (editorContext != null) {
                // Reads the current imnodes editor context, which renderNodeEditor sets each
                // frame, so it reflects the canvas as last drawn.
                String iniState = ImNodes.saveCurrentEditorStateToIniString();
                graph.setEditorState(iniState);
                // Copies the INI origins into each node's editor position too, so the JSON carries
                // positions that the posInitFrames path can use without the INI.
                syncPositionsFromIniState(graph, iniState);
            }
            GraphSerializer.saveToFile(graph, AUTO_SAVE_PATH);
        } catch (Exception e) {
            System.err.println("[AutoSave] Failed: " + e.getMessage());
        }
    }

    // ==================== Node Editor Canvas ====================

    private void renderNodeEditor(Graph draft, LiveGraphManager manager) {
        ImGui.begin("Node Editor");
        // Must precede beginNodeEditor so imnodes draws into this editor's context.
        ImNodes.editorContextSet(editorContext);
        ImNodes.beginNodeEditor();

        // While the position countdown runs, reset panning to the origin
        // so stored node positions are visible.
        if (posInitFrames > 0) {
            // posInitFrames is decremented once per canvas pass after all nodes are drawn, so a
            // value of 3 resets panning and applies positions on three consecutive frames, and 0
            // skips both.
            ImNodes.editorContextResetPanning(0f, 0f);
        }

        // ---- Render nodes ----
        for (Node node : draft.getNodes().values()) {
            // Apply stored positions (editorX/editorY) during the countdown.
            // Nodes at (0,0) are skipped and left where imnodes places them.
            if (posInitFrames > 0
                    && (node.getEditorX() != 0f || node.getEditorY() != 0f)) {
                // Editor-space coordinates match the INI origin values that
                // syncPositionsFromIniState stores, so saved positions reappear where they were.
                ImNodes.setNodeEditorSpacePos(node.getId(), node.getEditorX(), node.getEditorY());
            }

            // Status is looked up by the draft node's id in the live graph, so a node added to the
            // draft but not yet applied shows as IDLE.
            NodeStatus liveStatus = getNodeLiveStatus(node, manager);

            // Push title bar color based on status
            int titleColor = getStatusColor(liveStatus, false);
            int titleHoveredColor = getStatusColor(liveStatus, true);
            // Three title colors are pushed per node and the three pops after endNode must stay in
            // step with them, or the style stack drifts across nodes.
            ImNodes.pushColorStyle(ImNodesCol.TitleBar, titleColor);
            ImNodes.pushColorStyle(ImNodesCol.TitleBarHovered, titleHoveredColor);
            ImNodes.pushColorStyle(ImNodesCol.TitleBarSelected, titleHoveredColor);

            ImNodes.beginNode(node.getId());

            ImNodes.beginNodeTitleBar();
            String title = node.getDisplayName();
            // The error marker is added to the drawn title only; the node's display name is
            // unchanged.
            if (liveStatus == NodeStatus.ERROR) title += " [!]";
            ImGui.text(title);
            ImNodes.endNodeTitleBar();

            // ---- Input attributes ----
            for (var entry : node.getInputs().entrySet()) {
                InputPort port = entry.getValue();
                int pinColor = getPortPinColor(node, entry.getKey(), true, manager);
                // A returned 0 means no override, and the pin color is pushed and popped only in
                // that case so the stack stays balanced.
                boolean hasPinColor = pinColor != 0;
                if (hasPinColor) {
                    ImNodes.pushColorStyle(ImNodesCol.Pin, pinColor);
                }
                // The port id doubles as the imnodes attribute id, so ids must be unique across
                // every port in the graph for the link search below to find the right port.
                ImNodes.beginInputAttribute(port.getId(), ImNodesPinShape.CircleFilled);
                ImGui.text(entry.getKey());
                ImNodes.endInputAttribute();
                if (hasPinColor) {
                    ImNodes.popColorStyle();
                }
            }

            // ---- Parameter widgets in the node body (file selectors + string labels) ----
            renderFileSelectParams(node, manager);
            renderStringParamLabels(node);

            // ---- Output attributes ----
            for (var entry : node.getOutputs().entrySet()) {
                OutputPort port = entry.getValue();
                int pinColor = getPortPinColor(node, entry.getKey(), false, manager);
                boolean hasPinColor = pinColor != 0;
                if (hasPinColor) {
                    ImNodes.pushColorStyle(ImNodesCol.Pin, pinColor);
                }
                ImNodes.beginOutputAttribute(port.getId());
                // The 40-pixel indent shifts output labels to the right side of the node and is
                // undone at once so later widgets are not affected.
                ImGui.indent(40);
                ImGui.text(entry.getKey());
                ImGui.unindent(40);
                ImNodes.endOutputAttribute();
                if (hasPinColor) {
                    ImNodes.popColorStyle();
                }
            }

            // Pops come after endNode so the title colors stay in effect for the whole node.
            ImNodes.endNode();
            ImNodes.popColorStyle(); // Pop TitleBar
            ImNodes.popColorStyle(); // Pop TitleBarHovered
            ImNodes.popColorStyle(); // Pop TitleBarSelected
        }

        // Count down the position-apply frames
        if (posInitFrames > 0) posInitFrames--;

        // ---- Render links ----
        for (Link link : draft.getLinks().values()) {
            // Links are drawn from the draft alone, so a link imnodes reports as created only
            // appears once it is added to the draft.
            ImNodes.link(link.getId(), link.getFromPortId(), link.getToPortId());
        }

        // ---- Minimap ----
        ImNodes.miniMap(0.15f, ImNodesMiniMapLocation.BottomRight);

        // Read inside the editor pass and kept for the right-click check further down.
        boolean editorHovered = ImNodes.isEditorHovered();

        ImNodes.endNodeEditor();

        // ---- Load a pending editor state once, after the editor pass ----
        if (pendingEditorState != null) {
            // Loaded once after the pass, then cleared; the loaders set posInitFrames to 0
            // alongside it, so positions come from the INI alone.
            ImNodes.loadCurrentEditorStateFromIniString(pendingEditorState, pendingEditorState.length());
            pendingEditorState = null;
        }

        // ---- Link creation ----
        if (ImNodes.isLinkCreated(linkStartAttr, linkEndAttr)) {
            // imnodes reports the attribute where the drag began and where it ended, which may be
            // an input first or an output first.
            int fromPortId = linkStartAttr.get();
            int toPortId = linkEndAttr.get();

            // -1 marks an end that matched no port; both ends must be found before a link is
            // added.
            int fromNodeId = -1, toNodeId = -1;
            OutputPort outPort = null;
            InputPort inPort = null;

            // Match either attribute to an output or input, so links dragged
            // in either direction resolve the same way
            for (Node node : draft.getNodes().values()) {
                // Either attribute id matching an output makes that node the source, so a drag
                // from input to output resolves the same as one from output to input.
                for (OutputPort op : node.getOutputs().values()) {
                    if (op.getId() == fromPortId) {
                        fromNodeId = node.getId();
                        outPort = op;
                    }
                    if (op.getId() == toPortId) {
                        fromNodeId = node.getId();
                        outPort = op;
                    }
                }
                // Mirrors the output check: whichever attribute matches an input becomes the
                // target.
                for (InputPort ip : node.getInputs().values()) {
                    if (ip.getId() == toPortId) {
                        toNodeId = node.getId();
                        inPort = ip;
                    }
                    if (ip.getId() == fromPortId) {
                        toNodeId = node.getId();
                        inPort = ip;
                    }
                }
            }

            // A drag between two outputs or two inputs leaves one side null and is silently
            // dropped.
            if (outPort != null && inPort != null && fromNodeId != -1 && toNodeId != -1) {
                // Assignability is checked from output type to input type, the direction data
                // flows.
                if (outPort.getDataType().isAssignableTo(inPort.getDataType())) {
                    draft.addLink(fromNodeId, outPort.getId(),
                            toNodeId, inPort.getId());
                    manager.markDirty();
                } else {
                    // No link is added on a mismatch, so the dragged link vanishes and only the
                    // status explains why.
                    state.setStatus("Type mismatch: " + outPort.getDataType() +
                            " -> " + inPort.getDataType(), 3f);
                }
            }
        }

        // ---- Link deletion ----
        if (ImNodes.isLinkDestroyed(destroyedLinkId)) {
            // Fired when imnodes detaches a link, for example by dragging it off a pin; the draft
            // is then marked as modified.
            draft.removeLink(destroyedLinkId.get());
            manager.markDirty();
        }

        // ---- Selection ----
        int numSelected = ImNodes.numSelectedNodes();
        // Only a single selected node drives the inspector; zero or several clear it to -1.
        if (numSelected == 1) {
            // Sized exactly to the count so getSelectedNodes fills it without overrun.
            int[] selectedIds = new int[1];
            ImNodes.getSelectedNodes(selectedIds);
            state.setSelectedNodeId(selectedIds[0]);
        } else {
            state.setSelectedNodeId(-1);
        }

        // ---- Delete key ----
        if (ImGui.isKeyPressed(ImGui.getKeyIndex(ImGuiKey.Delete))
                && !ImGui.getIO().getWantTextInput()) {
            // The text-input check stops Delete typed into an inspector field from deleting
            // selected nodes and links.
            deleteSelected(draft, manager);
        }

        // ---- Right-click context menu ----
        // Store the click position so it persists when the popup opens next frame
        if (ImGui.isMouseClicked(1) && editorHovered) {
            // The popup opens next frame, so the click position in screen coordinates is stored
            // now, before the mouse moves.
            ImGui.openPopup("node_create_popup");
            state.setPendingPosition(ImGui.getMousePosX(), ImGui.getMousePosY());
        }
        if (ImGui.beginPopup("node_create_popup")) {
            ImGui.text("Add Node");
            ImGui.separator();
            for (var cat : palette.getByCategory().entrySet()) {
                if (ImGui.beginMenu(cat.getKey())) {
                    for (var entry : cat.getValue()) {
                        if (ImGui.menuItem(entry.name)) {
                            // The new node is added to the draft and then placed at the stored
                            // click point.
                            Node newNode = palette.createNode(entry);
                            draft.addNode(newNode);
                            // Place node at click position
                            if (state.hasPendingPosition()) {
                                // Screen-space placement matches the raw mouse coordinates stored
                                // on right-click, so the node appears under the cursor.
                                ImNodes.setNodeScreenSpacePos(newNode.getId(),
                                        state.getPendingNodeX(), state.getPendingNodeY());
                                // Cleared after the first add, so a later add without a fresh
                                // right-click is left where imnodes places it.
                                state.clearPendingPosition();
                            }
                            manager.markDirty();
                        }
                    }
                    ImGui.endMenu();
                }
            }
            ImGui.endPopup();
        }

        ImGui.end();
    }

    // ==================== Inspector Window (delegated) ====================

    private void renderInspectorWindow(Graph draft, LiveGraphManager manager) {
        ImGui.begin("Inspector");
        int selectedId = state.getSelectedNodeId();
        // A negative id means nothing is selected, and the inspector then receives null.
        Node selected = (selectedId >= 0) ? draft.getNode(selectedId) : null;
        inspector.render(selected, manager);
        ImGui.end();
    }

    // ==================== File Selector Params ====================

    /**
     * For parameters with {@link Node.ParamField#fileType} set, render a dropdown
     * combo box in the node body listing the matching asset files.
     */
    private void renderFileSelectParams(Node node, LiveGraphManager manager) {
        for (Node.ParamField pf : node.getParamFields()) {
            // Only fields with a file type get a combo here; plain strings are handled by
            // renderStringParamLabels.
            if (!pf.isFileSelect()) continue;

            List<String> files = AssetScanner.getFiles(pf.fileType);
            try {
                // Reflection with setAccessible lets private parameter fields be read and written.
                pf.field.setAccessible(true);
                // A non-String field makes this cast throw, and the catch below draws an error
                // label instead.
                String currentPath = (String) pf.field.get(node);
                // currentIdx indexes into files, so findIndex and getFiles must order the same
                // list; a negative index means the current path is not in the list.
                int currentIdx = AssetScanner.findIndex(pf.fileType, currentPath);
                // For a fileType of "pmx" with no match the preview reads "(Select PMX...)".
                String preview = (currentIdx >= 0)
                        ? AssetScanner.getDisplayName(files.get(currentIdx))
                        : "(Select " + pf.fileType.toUpperCase() + "...)";

                ImGui.pushItemWidth(200);
                // The hidden "##" label adds the node id so combos for the same parameter on
                // different nodes get distinct ImGui ids.
                if (ImGui.beginCombo("##" + pf.name + "_" + node.getId(), preview)) {
                    for (int i = 0; i < files.size(); i++) {
                        boolean selected = (i == currentIdx);
                        String display = AssetScanner.getDisplayName(files.get(i));
                        // The index suffix keeps entries whose display names coincide distinct to
                        // ImGui.
                        if (ImGui.selectable(display + "##" + i, selected)) {
                            // Stores the full path, not the display name, and marks the draft
                            // modified.
                            pf.field.set(node, files.get(i));
                            manager.markDirty();
                        }
                        if (ImGui.isItemHovered()) {
                            ImGui.setTooltip(files.get(i));
                        }
                    }
                    ImGui.endCombo();
                }
                ImGui.popItemWidth();
            } catch (Exception e) {
                // Any reflection or cast failure draws this label in place of the combo.
                ImGui.text(pf.name + ": <error>");
            }
        }
    }

    /**
     * For regular {@code String} parameters (non-file-select), render a read-only
     * text label showing the last path segment of the value, shortened to its
     * final characters when long.
     */
    private void renderStringParamLabels(Node node) {
        for (Node.ParamField pf : node.getParamFields()) {
            if (pf.isFileSelect()) continue;
            // Only String fields are shown; other types are skipped without reading them.
            if (pf.field.getType() != String.class) continue;

            try {
                pf.field.setAccessible(true);
                String val = (String) pf.field.get(node);
                // Null or blank values draw nothing, so the node body stays compact.
                if (val == null || val.isBlank()) continue;

                String display = val;

                // Strip path prefix for file paths
                int lastSep = Math.max(val.lastIndexOf('/'), val.lastIndexOf('\\'));
                // "C:\models\a.pmx" becomes "a.pmx"; a value ending in a separator such as "dir/"
                // is kept whole because lastSep is its last index.
                if (lastSep >= 0 && lastSep < val.length() - 1) {
                    display = val.substring(lastSep + 1);
                }

                // Truncate long text, keeping the end
                if (display.length() > 30) {
                    // A 40-character name becomes "..." plus its last 27 characters, 30 in total.
                    display = "..." + display.substring(display.length() - 27);
                }

                ImGui.textColored(0.7f, 0.7f, 0.7f, 1f, display);
            } catch (Exception ignored) {
            }
        }
    }

    // ==================== Helpers ====================

    private void deleteSelected(Graph draft, LiveGraphManager manager) {
        // Nodes are removed before links, and both selections come from the imnodes state of the
        // current frame.
        int numNodes = ImNodes.numSelectedNodes();
        if (numNodes > 0) {
            int[] nodeIds = new int[numNodes];
            ImNodes.getSelectedNodes(nodeIds);
            for (int id : nodeIds) {
                draft.removeNode(id);
            }
            // Clears the inspector selection so it does not point at a removed node.
            state.setSelectedNodeId(-1);
            manager.markDirty();
        }

        int numLinks = ImNodes.numSelectedLinks();
        if (numLinks > 0) {
            int[] linkIds = new int[numLinks];
            ImNodes.getSelectedLinks(linkIds);
            for (int id : linkIds) {
                draft.removeLink(id);
            }
            manager.markDirty();
        }
    }

    private void saveGraph(Graph graph) {
        try {
            // Save editor state (node positions, panning) as INI string
            if (editorContext != null) {
                // The INI is captured before the dialog opens, so positions are recorded even if
                // the user then cancels.
                String iniState = ImNodes.saveCurrentEditorStateToIniString();
                graph.setEditorState(iniState);
                syncPositionsFromIniState(graph, iniState);
            }

            // The Swing dialog is modal and blocks the calling render loop until it closes.
            JFileChooser fc = new JFileChooser(".");
            fc.setSelectedFile(new File("graph.json"));
            int result = fc.showSaveDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                // The absolute path avoids any dependence on the working directory.
                GraphSerializer.saveToFile(graph, fc.getSelectedFile().getAbsolutePath());
                state.setStatus("Saved: " + fc.getSelectedFile().getName(), 3f);
            }
        } catch (Exception e) {
            state.setStatus("Save failed: " + e.getMessage(), 5f);
        }
    }

    /**
     * Load and apply the pipeline from the auto-save file, if it exists.
     */
    public void loadStartupPipeline(LiveGraphManager manager, FrameContext ctx) {
        // Normalized to absolute so the log messages show exactly which file was checked.
        Path autoSavePath = Paths.get(AUTO_SAVE_PATH).toAbsolutePath().normalize();
        if (Files.exists(autoSavePath)) {
            try {
                Graph loaded = GraphSerializer.loadFromFile(autoSavePath.toString());
                manager.replaceDraft(loaded);
                // Unlike the Load button, startup applies at once so the pipeline runs without a
                // click; a failed apply still leaves the loaded graph as the draft.
                GraphTransaction.Result result = manager.applyDraft(ctx);
                if (result.success) {
                    // A saved INI restores positions exactly, so the countdown is skipped; without
                    // one, the node fields are pushed for three frames.
                    if (loaded.getEditorState() != null) {
                        pendingEditorState = loaded.getEditorState();
                        posInitFrames = 0;
                    } else {
                        posInitFrames = 3;
                    }
                    System.out.println("[Startup] Loaded saved pipeline: " + autoSavePath);
                    // Returning here skips the fallback messages, which still print after a failed
                    // load or apply.
                    return;
                } else {
                    System.err.println("[Startup] Saved pipeline failed to apply: " + result.errorMessage);
                }
            } catch (Exception e) {
                System.err.println("[Startup] Failed to load saved pipeline: " + e.getMessage());
            }
        }
        System.out.println("[Startup] No saved pipeline found, starting with empty graph");
        System.out.println("[Startup] Use Preset dropdown to create a pipeline");
    }

    /**
     * Only the draft is replaced; the status asks the user to Apply.
     */
    private void loadGraph(LiveGraphManager manager) {
        try {
            JFileChooser fc = new JFileChooser(".");
            int result = fc.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                Graph loaded = GraphSerializer.loadFromFile(fc.getSelectedFile().getAbsolutePath());
                manager.replaceDraft(loaded);
                // Same position rule as at startup: the saved INI wins when present, otherwise
                // three frames of stored positions.
                if (loaded.getEditorState() != null) {
                    pendingEditorState = loaded.getEditorState();
                    posInitFrames = 0;
                } else {
                    posInitFrames = 3;
                }
                state.setStatus("Loaded: " + fc.getSelectedFile().getName() +
                        " — click Apply to activate", 3f);
            }
        } catch (Exception e) {
            state.setStatus("Load failed: " + e.getMessage(), 5f);
        }
    }

    /**
     * Parse an INI editor state string and sync node editor positions
     * into the graph model's node.x/y properties.
     *
     * <p>Parses lines like:</p>
     * <pre>
     * [node.5]
     * origin=170, 240
     * size=175, 116
     * </pre>
     *
     * <p>And sets {@code graph.getNode(5).setEditorPosition(170, 240)}.</p>
     */
    private static void syncPositionsFromIniState(Graph graph, String iniState) {
        // Null or empty input leaves every node position unchanged.
        if (iniState == null || iniState.isEmpty()) return;

        // Splitting on newline and trimming each line also strips a trailing carriage return from
        // CRLF text.
        String[] lines = iniState.split("\n");
        int currentNodeId = -1;

        for (String line : lines) {
            line = line.trim();
            // substring(6) drops the six-character "[node." prefix, so "[node.5]" yields "5".
            if (line.startsWith("[node.") && line.endsWith("]")) {
                try {
                    currentNodeId = Integer.parseInt(line.substring(6, line.length() - 1));
                } catch (NumberFormatException e) {
                    // A header with a bad id resets tracking so its origin line is ignored.
                    currentNodeId = -1;
                }
            } else if (line.startsWith("origin=") && currentNodeId >= 0) {
                // substring(7) drops "origin=", so "170, 240" splits into "170" and " 240", and
                // trim handles the space.
                String[] parts = line.substring(7).split(",");
                if (parts.length >= 2) {
                    try {
                        float x = Float.parseFloat(parts[0].trim());
                        float y = Float.parseFloat(parts[1].trim());
                        // Ids in the INI without a matching graph node are skipped.
                        Node node = graph.getNode(currentNodeId);
                        if (node != null) {
                            node.setEditorPosition(x, y);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Reset after each origin line, so only the first origin under a header applies
                // and size lines are never read.
                currentNodeId = -1;
            }
        }
    }

    private NodeStatus getNodeLiveStatus(Node draftNode, LiveGraphManager manager) {
        Graph live = manager.getLiveGraph();
        // Falls back to IDLE when nothing is live or the node exists only in the draft.
        if (live == null) return NodeStatus.IDLE;
        Node liveNode = live.getNode(draftNode.getId());
        return liveNode != null ? liveNode.getStatus() : NodeStatus.IDLE;
    }

    // ==================== Status-to-Color Mapping ====================

    /**
     * Pack RGBA components into the ABGR integer used by ImGui/ImNodes.
     *
     * @return packed ABGR integer
     */
    private static int packColor(int r, int g, int b, int a) {
        // Alpha sits in the top byte and red in the lowest, so packColor(220, 50, 50, 255) gives
        // 0xFF3232DC, which as a Java int is negative.
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    private static int getStatusColor(NodeStatus status, boolean hovered) {
        // A switch expression over the enum with no default means any new NodeStatus constant
        // fails to compile until it is mapped here.
        return switch (status) {
            // Each hovered shade is the normal shade brightened by 20 on every channel.
            case IDLE -> hovered ? packColor(148, 148, 148, 255) : packColor(128, 128, 128, 255);
            case INITIALIZING -> hovered ? packColor(60, 210, 210, 255) : packColor(40, 190, 190, 255);
            case RUNNING -> hovered ? packColor(46, 170, 85, 255) : packColor(26, 150, 65, 255);
            case CACHED -> hovered ? packColor(210, 180, 40, 255) : packColor(180, 150, 26, 255);
            case ERROR -> hovered ? packColor(240, 70, 70, 255) : packColor(220, 50, 50, 255);
            case DESTROYED -> hovered ? packColor(105, 105, 105, 255) : packColor(85, 85, 85, 255);
        };
    }

    // ==================== Type-Based Pin Coloring ====================

    /**
     * Look up the runtime value of a port on the live graph and return the
     * matching pin color, or 0 if no type-specific color applies.
     *
     * @param draftNode the node (from the draft graph)
     * @param portName  name of the port to check
     * @param isInput   true for input ports, false for output ports
     * @param manager   the live graph manager (for the live graph)
     * @return ABGR packed color, or 0 for default (no override)
     */
    private int getPortPinColor(Node draftNode, String portName, boolean isInput, LiveGraphManager manager) {
        Graph live = manager.getLiveGraph();
        // 0 is returned when there is no live graph or no live node, so unapplied nodes keep
        // default pin colors.
        if (live == null) return 0;
        Node liveNode = live.getNode(draftNode.getId());
        if (liveNode == null) return 0;

        Object val;
        if (isInput) {
            InputPort ip = liveNode.getInput(portName);
            // A missing port yields null, which matches no type below and falls through to 0.
            val = ip != null ? ip.pull() : null;
        } else {
            OutputPort op = liveNode.getOutput(portName);
            val = op != null ? op.get() : null;
        }

        // Checks run in order and the first matching type wins.
        if (val instanceof ModelHandle) return packColor(100, 180, 80, 255);
        if (val instanceof PmxSkelHandle) return packColor(224, 144, 80, 255);
        if (val instanceof MeshHandle) return packColor(80, 160, 224, 255);
        if (val instanceof HumanoidSkelHandle) return packColor(80, 220, 180, 255);
        if (val instanceof RigidBodyHandle) return packColor(224, 80, 80, 255);
        if (val instanceof RagdollHandle) return packColor(224, 224, 80, 255);
        if (val instanceof DbHandle) return packColor(180, 80, 220, 255);
        if (val instanceof Long) return packColor(80, 80, 224, 255);
        // 0 can stand for no override because every color above has alpha 255 and so is never 0.
        return 0;
    }
}
