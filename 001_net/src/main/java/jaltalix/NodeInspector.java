/*
 * Draws an ImGui inspector for one graph node on each call to inspect. It shows a name and
 * category header, then either the node's own inspector or reflective editors for its parameter
 * fields, then read-only lists of output and input port values. Each parameter editor picks a
 * widget from the field's Java type and writes back through reflection only when ImGui reports a
 * change. Widget scratch buffers and a graph manager tied to the current graph are held as
 * instance state and reused across calls.
 */
package jaltalix;

import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.InputPort;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.OutputPort;

import imgui.ImGui;
import imgui.flag.ImGuiTreeNodeFlags;
import imgui.type.ImBoolean;
import imgui.type.ImInt;
import imgui.type.ImString;

import java.lang.reflect.Field;
import java.util.Map;

import net.norterio.jaltalix.core.nodes.McStateDetectorNode;

/**
 * Inspects a selected node: shows parameter fields (editable sliders/checkboxes/inputs)
 * and read-only output and input port values.
 */
public final class NodeInspector {

    /**
     * Scratch buffers shared by every widget; each draw method loads the field's current value
     * right before its widget call, so nothing carries over between fields or frames.
     */
    private final ImBoolean boolBuf = new ImBoolean();
    private final ImInt intBuf = new ImInt();
    private final ImString textBuf = new ImString(256);
    private final float[] floatBuf = new float[1];
    private final int[] dragIntBuf = new int[1];

    /**
     * Manager cached for the graph last passed in and rebuilt when a different Graph instance,
     * compared by reference, arrives.
     */
    private FixedGraphManager liveManager;
    private Graph graph;

    private FixedGraphManager graphManager(Graph graph) {
        if (liveManager == null || this.graph != graph) {
            this.graph = graph;
            this.liveManager = new FixedGraphManager(graph);
        }
        return liveManager;
    }

    @Deprecated
    private void inspectNode(Node node) {
        // Passing a null graph sends every node down the reflective parameter path, including a
        // CustomInspectable one.
        inspect(node, null);
    }

    /** Render the inspector panel for the given node. */
    public void inspect(Node node, Graph graph) {
        ImGui.text("Node: " + node.getDisplayName());
        ImGui.text("Category: " + node.getCategory());
        ImGui.separator();

        // Custom inspectors receive a graph manager, so without a graph such nodes fall back to
        // reflective parameters; outputs and inputs are drawn in both cases.
        if (node instanceof CustomInspectable inspectable && graph != null) {
            inspectable.renderInspector(graphManager(graph));
        } else {
            drawParameters(node);
        }
        drawOutputs(node);
        drawInputs(node);
    }

    // -------------------------------------------------------------------------
    // Parameters
    // -------------------------------------------------------------------------

    private void drawParameters(Node node) {
        // This header starts open; while it is collapsed no parameter widgets are drawn and no
        // fields are read.
        if (!ImGui.collapsingHeader("Parameters", ImGuiTreeNodeFlags.DefaultOpen)) return;

        for (Node.ParamField param : node.getParamFields()) {
            Field field = param.field;
            // Set on every call so that non-public parameter fields can be read and written
            // through reflection.
            field.setAccessible(true);
            Class<?> type = field.getType();

            try {
                if (type == float.class) {
                    drawFloatParam(node, param, field);
                } else if (type == boolean.class) {
                    drawBooleanParam(node, param, field);
                } else if (type == int.class) {
                    drawIntParam(node, param, field);
                } else if (type == String.class) {
                    drawStringParam(node, param, field);
                } else if (type == double.class) {
                    drawDoubleParam(node, param, field);
                } else {
                    // Unknown type: show read-only
                    Object val = field.get(node);
                    ImGui.text(param.name + ": " + (val != null ? val.toString() : "null"));
                }
            } catch (Exception e) {
                // A failure on one field is shown in red in its place, and the loop continues with
                // the remaining fields.
                ImGui.textColored(1f, 0.3f, 0.3f, 1f, param.name + ": <error> " + e.getMessage());
            }
        }
    }

    private void drawFloatParam(Node node, Node.ParamField param, Field field) throws Exception {
        float value = field.getFloat(node);
        floatBuf[0] = value;

        boolean changed;
        // A slider is used only when both bounds lie strictly inside plus or minus 1.7014117E38. A
        // bound at or beyond that, such as an unbounded max, switches to a drag with step 0.01.
        if (param.min > -1.7014117E38f && param.max < 1.7014117E38f) {
            changed = ImGui.sliderFloat(param.name, floatBuf, param.min, param.max);
        } else {
            changed = ImGui.dragFloat(param.name, floatBuf, 0.01f);
        }
        // The field is written only when the widget reports an edit, so a frame without
        // interaction leaves the node unchanged.
        if (changed) {
            field.setFloat(node, floatBuf[0]);
        }
    }

    private void drawBooleanParam(Node node, Node.ParamField param, Field field) throws Exception {
        boolean value = field.getBoolean(node);
        boolBuf.set(value);
        if (ImGui.checkbox(param.name, boolBuf)) {
            field.setBoolean(node, boolBuf.get());
        }
    }

    private void drawIntParam(Node node, Node.ParamField param, Field field) throws Exception {
        int value = field.getInt(node);
        // With a non-empty choices array, the int is used as an index into it and shown as a
        // combo; otherwise it is a free drag value.
        if (param.choices != null && param.choices.length > 0) {
            intBuf.set(value);
            if (ImGui.combo(param.name, intBuf, param.choices)) {
                field.setInt(node, intBuf.get());
            }
        } else {
            dragIntBuf[0] = value;
            if (ImGui.dragInt(param.name, dragIntBuf)) {
                field.setInt(node, dragIntBuf[0]);
            }
        }
    }

    private void drawStringParam(Node node, Node.ParamField param, Field field) throws Exception {
        String value = (String) field.get(node);
        // A null string is shown as empty, and the field stays null unless the user edits the
        // text.
        textBuf.set(value != null ? value : "");
        if (ImGui.inputText(param.name, textBuf)) {
            field.set(node, textBuf.get());
        }
    }

    private void drawDoubleParam(Node node, Node.ParamField param, Field field) throws Exception {
        double value = field.getDouble(node);
        // Doubles go through the float buffer, so an edit narrows the value to float precision,
        // while an untouched value keeps full precision because nothing is written back.
        floatBuf[0] = (float) value;

        boolean changed;
        if (param.min > -1.7014117E38f && param.max < 1.7014117E38f) {
            changed = ImGui.sliderFloat(param.name, floatBuf, param.min, param.max);
        } else {
            changed = ImGui.dragFloat(param.name, floatBuf, 0.01f);
        }
        if (changed) {
            field.setDouble(node, (double) floatBuf[0]);
        }
    }

    // -------------------------------------------------------------------------
    // Outputs (read-only)
    // -------------------------------------------------------------------------

    private static void drawOutputs(Node node) {
        Map<String, OutputPort> outputs = node.getOutputs();
        // An empty map returns before the header, so no empty section appears; unlike Parameters,
        // this header starts collapsed.
        if (outputs.isEmpty()) return;

        if (!ImGui.collapsingHeader("Outputs")) return;

        for (Map.Entry<String, OutputPort> entry : outputs.entrySet()) {
            Object value = entry.getValue().get();
            String display = formatValue(entry.getKey(), value);
            ImGui.text(entry.getKey() + ": " + display);
        }
    }

    // -------------------------------------------------------------------------
    // Inputs (read-only, shows whether connected or default)
    // -------------------------------------------------------------------------

    private static void drawInputs(Node node) {
        Map<String, InputPort> inputs = node.getInputs();
        if (inputs.isEmpty()) return;

        if (!ImGui.collapsingHeader("Inputs")) return;

        for (Map.Entry<String, InputPort> entry : inputs.entrySet()) {
            InputPort input = entry.getValue();
            // The tag reflects isConnected, while the shown value comes from pull, called every
            // frame while this header is open.
            String status = input.isConnected() ? " [connected]" : " [default]";
            Object value = input.pull();
            String display = formatValue(entry.getKey(), value);
            ImGui.text(entry.getKey() + status + ": " + display);
        }
    }

    // -------------------------------------------------------------------------
    // Value formatting
    // -------------------------------------------------------------------------

    private static String formatValue(String key, Object value) {
        // Arrays are handled before the key check, so key-specific formatting applies only to
        // non-array values.
        if (value == null) return "null";
        if (value instanceof float[] arr) {
            // Up to eight elements are listed, e.g. {0.5f, 2f} gives [0.5000, 2.0000]; longer
            // arrays show only type and length, such as float[12].
            if (arr.length <= 8) {
                StringBuilder sb = new StringBuilder("[");
                for (int i = 0; i < arr.length; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(String.format("%.4f", arr[i]));
                }
                sb.append("]");
                return sb.toString();
            }
            return "float[" + arr.length + "]";
        }
        if (value instanceof int[] arr) {
            if (arr.length <= 8) {
                StringBuilder sb = new StringBuilder("[");
                for (int i = 0; i < arr.length; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(arr[i]);
                }
                sb.append("]");
                return sb.toString();
            }
            return "int[" + arr.length + "]";
        }
        // Keys that McStateDetectorNode recognises get its own description of the value instead of
        // the generic formatting below.
        if (McStateDetectorNode.isItemTypeParam(key)) {
            return McStateDetectorNode.describeConditionValue(key, value);
        }
        // Boxed floats and doubles get four decimals, so 1.0 shows as 1.0000.
        if (value instanceof Float f) return String.format("%.4f", f);
        if (value instanceof Double d) return String.format("%.4f", d);
        if (value instanceof Boolean || value instanceof Integer || value instanceof String) {
            return value.toString();
        }
        // Any other type shows its simple class name and its identity hash in hex.
        return value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value));
    }
}
