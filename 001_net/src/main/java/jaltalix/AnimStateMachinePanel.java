/*
 * Builds a flat list of StateItem from the state machine config, one item per state of each layer
 * in layer order, and uses each item's list index as its imnodes node id so the list and the nodes
 * stay in step. render rebuilds the list only when the config object changes, places the nodes
 * once after each reset from saved or column positions, marks each layer's current state green and
 * records the first selected node for renderInspector. saveLayout writes node positions back as
 * properties keyed by layer and state name.
 */
package jaltalix;

import com.zalbetro.ngengine.graph.FrameContext;

import imgui.ImGui;
import imgui.extension.imnodes.ImNodes;
import imgui.extension.imnodes.ImNodesEditorContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.Condition;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.LayerConfig;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.LayerState;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.RandomSubEntry;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.StateEntry;
import net.norterio.jaltalix.core.nodes.BasicVmdStateMachineNode;
import net.norterio.jaltalix.core.nodes.ItemTypeUtil;

/**
 * "Animation SM" tab of the DebugWindow: draws the layers of the pipeline's animation state machine
 * (AnimStateMachineNode, or BasicVmdStateMachineNode) in their own imnodes editor, one column of state
 * nodes per layer with each layer's current state highlighted, keeps the selected state for the
 * Inspector and keeps the node positions in jaltalix_anim_layout.properties.
 */
public final class AnimStateMachinePanel {

    /** One state of one layer; its index in {@link #states} is its imnodes node id. */
    record StateItem(LayerConfig layer, String name, StateEntry entry) {}

    /**
     * Made current before drawing when set; otherwise imnodes draws into whichever context is
     * already current.
     */
    ImNodesEditorContext editorContext;
    /**
     * True while at least one node is selected this frame; selectedStateIndex keeps the last
     * selected id and is -1 after reset.
     */
    boolean selectionActive;
    int selectedStateIndex = -1;

    private final List<StateItem> states = new ArrayList<>();
    /**
     * Config the states list was built from, compared by identity to detect a reload.
     */
    private Object shownConfig;
    /**
     * Placement must happen between beginNodeEditor and endNodeEditor, so render runs it there
     * once after each reset.
     */
    private boolean layoutPending = true;
    /**
     * Set once nodes have positions; saveLayout writes nothing before that, so unplaced defaults
     * never overwrite saved positions.
     */
    private boolean placed;

    /** Forget the shown config, the selection and the placement (graph or profile changed). */
    void reset() {
        states.clear();
        shownConfig = null;
        selectionActive = false;
        selectedStateIndex = -1;
        layoutPending = true;
        placed = false;
    }

    StateItem getState(int index) {
        // Out-of-range indexes, including -1, give null, which renderInspector treats as nothing
        // selected.
        return index >= 0 && index < states.size() ? states.get(index) : null;
    }

    void render(GraphPipelineManager pipeline) {
        AnimStateMachineNode asm = pipeline != null ? pipeline.getAnimStateMachineNode() : null;
        // The basic node is consulted only when there is no AnimStateMachineNode.
        BasicVmdStateMachineNode basic = asm == null && pipeline != null ? pipeline.getBasicVmdStateMachineNode() : null;
        Object config = asm != null ? asm.getAnimConfig() : basic != null ? basic.getAnimConfig() : null;
        List<LayerConfig> layers = asm != null && asm.getAnimConfig() != null ? asm.getAnimConfig().layers
                : basic != null ? basic.getLayerStates() : null;
        // A config whose layer list is empty also counts as nothing loaded.
        if (config == null || layers == null || layers.isEmpty()) {
            ImGui.textDisabled("No animation state machine config loaded");
            return;
        }
        // A new config object, even with equal content, resets selection and placement and
        // rebuilds the list layer by layer, keeping each layer's states contiguous as placeNodes
        // expects.
        if (config != shownConfig) {
            reset();
            shownConfig = config;
            for (LayerConfig layer : layers) {
                for (Map.Entry<String, StateEntry> e : layer.states.entrySet()) {
                    states.add(new StateItem(layer, e.getKey(), e.getValue()));
                }
            }
        }

        Map<LayerConfig, String> current = new HashMap<>();
        if (asm != null && asm.getLayerStates() != null) {
            for (LayerState ls : asm.getLayerStates()) current.put(ls.config, ls.currentState);
        } else if (basic != null) {
            // The basic node reports a single body state, shown on the first layer only.
            current.put(layers.getFirst(), basic.getRuntimeStateSnapshot().bodyState());
        }

        // When asm is null, basic is non-null here because config was non-null.
        ImGui.text("Config: " + (asm != null ? asm.getLoadedConfigPath() : basic.getLoadedConfigPath()));
        ImGui.textDisabled(layers.size() + " layers, " + states.size() + " states");
        ImGui.beginChild("##AnimSmChild", 0, 0);
        if (editorContext != null) ImNodes.editorContextSet(editorContext);
        ImNodes.beginNodeEditor();
        if (layoutPending) {
            placeNodes();
            ImNodes.clearNodeSelection();
            layoutPending = false;
            placed = true;
        }
        for (int i = 0; i < states.size(); i++) {
            StateItem s = states.get(i);
            ImNodes.beginNode(i);
            ImNodes.beginNodeTitleBar();
            // Objects.equals lets a layer with no current state highlight nothing instead of
            // throwing.
            if (Objects.equals(current.get(s.layer()), s.name())) ImGui.textColored(0.4f, 1.0f, 0.4f, 1.0f, s.name());
            else ImGui.text(s.name());
            ImNodes.endNodeTitleBar();
            ImGui.textDisabled(s.layer().name);
            // Subtitle: a random group shows its entry count, else the VMD file name, else the
            // source.
            ImGui.text(s.entry().isRandomGroup() ? "random x" + s.entry().randomEntries.size()
                    : s.entry().vmd != null ? new File(s.entry().vmd).getName() : s.entry().source);
            ImNodes.endNode();
        }
        ImNodes.endNodeEditor();

        int selected = ImNodes.numSelectedNodes();
        selectionActive = selected > 0;
        if (selectionActive) {
            int[] ids = new int[selected];
            ImNodes.getSelectedNodes(ids);
            // With several nodes selected only the first id is used; with none, the previous index
            // is kept.
            selectedStateIndex = ids[0];
        }
        ImGui.endChild();
    }

    void renderInspector(FrameContext frameContext) {
        StateItem s = getState(selectedStateIndex);
        if (s == null) return;
        StateEntry e = s.entry();
        ImGui.text("State: " + s.name());
        ImGui.text("Layer: " + s.layer().name + " (" + s.layer().blendMode + ", " + s.layer().stateInput + ")");
        ImGui.separator();
        ImGui.text("Source: " + e.source);
        if (e.vmd != null) ImGui.textWrapped("VMD: " + e.vmd);
        ImGui.text("Loop: " + e.loop + "   Priority: " + e.priority + "   Instant: " + e.instantSwitch);
        ImGui.text(String.format("Blend: %.2f   Crossfade in/out: %.2f / %.2f", e.blendWeight, e.crossfadeIn, e.crossfadeOut));
        if (e.conditions != null && !e.conditions.isEmpty()) {
            ImGui.separator();
            ImGui.text("Conditions (" + e.conditionMode + "):");
            for (Condition c : e.conditions) {
                // Each condition's live value is read from the frame context by its parameter
                // name; without a context it shows as null.
                Object now = frameContext != null ? frameContext.get(c.param) : null;
                ImGui.bulletText(c + "   now: " + ItemTypeUtil.describeConditionValue(c.param, now));
            }
        }
        if (e.isRandomGroup()) {
            ImGui.separator();
            ImGui.text("Random entries" + (e.noRepeat ? " (no repeat)" : "") + ":");
            for (RandomSubEntry r : e.randomEntries) {
                ImGui.bulletText(String.format("%s  %s  w=%.2f", r.name, r.vmd, r.weight));
            }
        }
        if (e.exprVmd != null) ImGui.textWrapped("Expression: " + e.exprVmd + " (" + e.exprBlendMode + ")");
        if (e.postFinish != null) {
            ImGui.separator();
            // Reads as "After finish: if cond -> A else -> B", dropping the if part when condition
            // is null and the else part when stateIfFalse is null.
            ImGui.textWrapped("After finish: " + (e.postFinish.condition != null ? "if " + e.postFinish.condition + " -> " : "-> ")
                    + e.postFinish.stateIfTrue + (e.postFinish.stateIfFalse != null ? " else -> " + e.postFinish.stateIfFalse : ""));
        }
    }

    /** Write the node positions of the anim editor context (current) under "layer/state" keys. */
    void saveLayout() throws IOException {
        // Nothing is written before placement or when there are no states.
        if (!placed || states.isEmpty()) return;
        // Starting from the saved file keeps the positions of states that are not in the current
        // config.
        Properties props = loadLayout();
        for (int i = 0; i < states.size(); i++) {
            props.setProperty(layoutKey(states.get(i)),
                    ImNodes.getNodeEditorSpacePosX(i) + "," + ImNodes.getNodeEditorSpacePosY(i));
        }
        File f = ConfigPaths.getAnimLayoutPath(CsmClientEnvironment.configDir()).toFile();
        File dir = f.getParentFile();
        // The mkdirs result is not checked; if the directory still cannot be made, opening the
        // stream throws the IOException.
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            props.store(out, "JaltaLix Animation SM Layout");
        }
    }

    /** Saved position of each state, else one column per layer. */
    private void placeNodes() {
        Properties props = loadLayout();
        LayerConfig layer = null;
        int col = -1, row = 0;
        for (int i = 0; i < states.size(); i++) {
            StateItem s = states.get(i);
            // A new layer starts the next column at row 0. Example: the third state of the second
            // layer gets x = 30 + 1*260 = 290 and y = 30 + 2*110 = 250.
            if (s.layer() != layer) { layer = s.layer(); col++; row = 0; }
            float x = 30f + col * 260f, y = 30f + row++ * 110f;
            String[] saved = props.getProperty(layoutKey(s), "").split(",");
            // A saved "x,y" pair overrides the column position; a missing key splits to a single
            // empty part and keeps the default.
            if (saved.length == 2) {
                try { x = Float.parseFloat(saved[0]); y = Float.parseFloat(saved[1]); } catch (NumberFormatException ignored) { }
            }
            ImNodes.setNodeEditorSpacePos(i, x, y);
        }
        // Panning goes back to the origin so the freshly placed nodes start in view.
        ImNodes.editorContextResetPanning(0, 0);
    }

    private static Properties loadLayout() {
        Properties props = new Properties();
        File f = ConfigPaths.resolveAnimLayout(CsmClientEnvironment.configDir()).toFile();
        // A missing file gives empty properties; a read error is logged and whatever was read is
        // returned.
        if (!f.exists()) return props;
        try (FileInputStream in = new FileInputStream(f)) {
            props.load(in);
        } catch (IOException e) {
            System.err.println("[JaltaLix] Failed to load anim layout: " + e);
        }
        return props;
    }

    private static String layoutKey(StateItem s) {
        // Keys look like "layer/state"; two states with the same layer and state names share one
        // saved position.
        return s.layer().name + "/" + s.name();
    }
}
