/*
 * Draws an ImGui panel for one selected node on each call. It shows a header with id, category and
 * a status read from the live graph copy, then either the node's own inspector or a generated list
 * of input ports, current output values and editable reflected fields. Edits are written straight
 * into the given node through reflection, and each one calls markDirty on the manager. A static
 * counter is set to 3 whenever the inspected node id changes and drops by one per call that has a
 * node; isForceExpanding exposes it so other widgets can open during those calls.
 */
package com.zalbetro.ngengine.editor;

import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.InputPort;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.NodeStatus;
import com.zalbetro.ngengine.graph.OutputPort;
import com.zalbetro.ngengine.runtime.LiveGraphManager;
import com.zalbetro.ngengine.util.AssetScanner;

import imgui.ImGui;
import imgui.type.ImFloat;
import imgui.type.ImInt;
import imgui.type.ImString;

import java.util.List;
import java.util.Map;

/**
 * Renders port information and editable parameters for a selected node.
 * Automatically builds UI from the node's ports and reflected
 * @Param fields using ImGui widgets.
 *
 * <p>If the node implements {@link CustomInspectable}, its custom
 * {@code renderInspector} method is called instead of the auto-generated
 * port/param listing.</p>
 */
public class PropertyInspector {

    // Reusable buffers to avoid allocations
    private final ImFloat tmpFloat = new ImFloat();
    /**
     * The shared int buffer is reset from the field value just before each inputInt call, so one
     * parameter's value never shows up under another.
     */
    private final ImInt tmpInt = new ImInt();
    /**
     * The text buffer starts at capacity 256 and is shared by every plain string parameter; it is
     * refilled from that parameter's field before each inputText call.
     */
    private final ImString tmpString = new ImString(256);

    // Track previously inspected node
    private int lastNodeId = -1;

    // How many frames to force-expand after selection change
    private static int forceExpandFrames = 0;

    /** Returns true during the frames after a node selection change so child widgets can force-expand. */
    public static boolean isForceExpanding() {
        // The counter is static, so every inspector instance and every caller sees the same value
        // as it stands at the moment of the call.
        return forceExpandFrames > 0;
    }

    /**
     * Renders the inspector panel for the given node.
     *
     * @param node   the selected node, or null
     * @param manager the live graph manager (for live status + dirty tracking)
     */
    public void render(Node node, LiveGraphManager manager) {
        if (node == null) {
            // Resetting to -1 makes reselecting the same node after a deselect count as a
            // selection change, which restarts the force-expand window.
            lastNodeId = -1;
            ImGui.text("No node selected");
            return;
        }

        // On selection change, start a short force-expand window
        if (node.getId() != lastNodeId) {
            lastNodeId = node.getId();
            // With 3 here and one decrement at the end of each render call, widgets drawn during
            // the next three calls see 3, 2 and 1, and afterwards isForceExpanding returns false.
            forceExpandFrames = 3;
        }

        // Widget ids are scoped by node id so labels such as parameter names don't collide between
        // nodes; both later return paths pop it again.
        ImGui.pushID(node.getId());

        // Header
        ImGui.text("Node: " + node.getDisplayName());
        ImGui.text("ID: " + node.getId());
        ImGui.text("Category: " + node.getCategory());

        // Status display - read from live copy if available
        NodeStatus liveStatus = NodeStatus.IDLE;
        // The status comes from the live graph copy, not the edited node, so IDLE is shown when
        // there is no live graph or the node is absent from it.
        Graph live = manager.getLiveGraph();
        if (live != null) {
            Node liveNode = live.getNode(node.getId());
            if (liveNode != null) liveStatus = liveNode.getStatus();
        }
        ImGui.text("Status: " + liveStatus);
        if (liveStatus == NodeStatus.ERROR) {
            Node liveNode = live.getNode(node.getId());
            String errMsg = liveNode != null ? liveNode.getErrorMessage() : "";
            if (!errMsg.isEmpty()) {
                ImGui.textColored(1.0f, 0.2f, 0.2f, 1.0f, errMsg);
            }
        }

        ImGui.separator();

        // Custom inspector takes over the entire panel
        if (node instanceof CustomInspectable ci) {
            // A custom inspector replaces the ports and parameters listing, but the frame counter
            // and the ID stack are still handled before returning.
            ci.renderInspector(manager);
            if (forceExpandFrames > 0) forceExpandFrames--;
            ImGui.popID();
            return;
        }

        // -- Default auto-generated inspector --

        // Input ports (informational)
        if (!node.getInputs().isEmpty()) {
            ImGui.text("Inputs:");
            for (Map.Entry<String, InputPort> entry : node.getInputs().entrySet()) {
                InputPort port = entry.getValue();
                String connected = port.isConnected() ? " [linked]" : " (default)";
                ImGui.bulletText(entry.getKey() + " (" + port.getDataType() + ")" + connected);
            }
            ImGui.separator();
        }

        // Output ports (informational)
        if (!node.getOutputs().isEmpty()) {
            ImGui.text("Outputs:");
            for (Map.Entry<String, OutputPort> entry : node.getOutputs().entrySet()) {
                OutputPort port = entry.getValue();
                Object val = port.get();
                String valStr = val != null ? val.toString() : "null";
                // Long values are cut for display: a 50-character string shows its first 40
                // characters followed by "...".
                if (valStr.length() > 40) valStr = valStr.substring(0, 40) + "...";
                ImGui.bulletText(entry.getKey() + " (" + port.getDataType() + ") = " + valStr);
            }
            ImGui.separator();
        }

        // Editable parameters (@Param fields)
        if (!node.getParamFields().isEmpty()) {
            ImGui.text("Parameters:");
            for (Node.ParamField pf : node.getParamFields()) {
                try {
                    // This allows non-public @Param fields to be read and written; an
                    // IllegalAccessException is turned into an "<access error>" line below.
                    pf.field.setAccessible(true);
                    Class<?> ft = pf.field.getType();

                    if (ft == float.class || ft == Float.class) {
                        // Field.get boxes a primitive float, so the cast to Float covers both the
                        // float and Float field types.
                        float val = (Float) pf.field.get(node);
                        tmpFloat.set(val);
                        // Bounds beyond ±1e30 count as unset and fall back to ±1000; for example,
                        // min -Float.MAX_VALUE with max 5 gives a slider from -1000 to 5.
                        float min = pf.min > -1e30f ? pf.min : -1000f;
                        float max = pf.max < 1e30f ? pf.max : 1000f;
                        // sliderFloat returns true only when the value changed, so the field write
                        // and markDirty happen only on user edits.
                        if (ImGui.sliderFloat(pf.name, tmpFloat.getData(), min, max)) {
                            pf.field.set(node, tmpFloat.get());
                            manager.markDirty();
                        }
                    } else if (ft == int.class || ft == Integer.class) {
                        int val = (Integer) pf.field.get(node);
                        String[] choices = pf.choices;
                        if (choices != null && choices.length > 0) {
                            // A stored index outside the choices shows "?"; for example, a value
                            // of 5 with 3 choices.
                            String preview = (val >= 0 && val < choices.length) ? choices[val] : "?";
                            if (ImGui.beginCombo(pf.name, preview)) {
                                for (int i = 0; i < choices.length; i++) {
                                    boolean selected = (i == val);
                                    if (ImGui.selectable(choices[i], selected)) {
                                        // The field stores the chosen position in choices, not its
                                        // label.
                                        pf.field.set(node, i);
                                        manager.markDirty();
                                    }
                                }
                                ImGui.endCombo();
                            }
                        } else {
                            tmpInt.set(val);
                            if (ImGui.inputInt(pf.name, tmpInt)) {
                                pf.field.set(node, tmpInt.get());
                                manager.markDirty();
                            }
                        }
                    } else if (ft == boolean.class || ft == Boolean.class) {
                        boolean val = (Boolean) pf.field.get(node);
                        if (ImGui.checkbox(pf.name, val)) {
                            // The checkbox reports a click, and the field receives the negation of
                            // the value read this frame.
                            pf.field.set(node, !val);
                            manager.markDirty();
                        }
                    } else if (ft == String.class) {
                        if (pf.isFileSelect()) {
                            List<String> files = AssetScanner.getFiles(pf.fileType);
                            String val = (String) pf.field.get(node);
                            // findIndex gives -1 when the stored path is not among the scanned
                            // files; the preview then shows a placeholder built from the
                            // upper-cased file type.
                            int idx = AssetScanner.findIndex(pf.fileType, val);
                            String preview = idx >= 0 ? AssetScanner.getDisplayName(files.get(idx))
                                    : "(Select " + pf.fileType.toUpperCase() + "...)";
                            if (ImGui.beginCombo(pf.name, preview)) {
                                for (int i = 0; i < files.size(); i++) {
                                    boolean sel = (i == idx);
                                    String display = AssetScanner.getDisplayName(files.get(i));
                                    // Text after "##" is hidden and only makes each entry's ImGui
                                    // id unique, so two files with the same display name stay
                                    // separate.
                                    if (ImGui.selectable(display + "##insp_" + i, sel)) {
                                        pf.field.set(node, files.get(i));
                                        manager.markDirty();
                                    }
                                    if (ImGui.isItemHovered()) {
                                        // The tooltip shows the full stored path, while the list
                                        // shows only the display name.
                                        ImGui.setTooltip(files.get(i));
                                    }
                                }
                                ImGui.endCombo();
                            }
                        } else {
                            String val = (String) pf.field.get(node);
                            // A null field is shown as empty text and becomes "" if the user edits
                            // it.
                            if (val == null) val = "";
                            tmpString.set(val);
                            if (ImGui.inputText(pf.name, tmpString)) {
                                pf.field.set(node, tmpString.get());
                                manager.markDirty();
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    ImGui.text(pf.name + ": <access error>");
                }
            }
        }
        // The decrement happens after drawing, so widgets drawn in this call still see the count
        // from before.
        if (forceExpandFrames > 0) forceExpandFrames--;

        ImGui.popID();
    }
}
