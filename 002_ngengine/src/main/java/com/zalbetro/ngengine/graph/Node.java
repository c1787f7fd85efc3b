package com.zalbetro.ngengine.graph;

import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for all graph nodes.
 * <p>
 * Subclasses declare input/output ports using {@link In}/{@link Out} annotations
 * and editable parameters using {@link Param} annotations.
 * Implement {@link #execute(FrameContext)} with the node-specific logic.
 * </p>
 */
public abstract class Node {

    // ---- Static ID generator ----
    private static int nextNodeId = 1;

    // ---- Identity ----
    private int id;
    private String displayName;

    // ---- Ports ----
    /** Input ports indexed by name */
    private final Map<String, InputPort> inputs = new LinkedHashMap<>();
    /** Output ports indexed by name */
    private final Map<String, OutputPort> outputs = new LinkedHashMap<>();

    // ---- Reflection field cache ----
    /** Cached @Param fields for editor display */
    private final List<ParamField> paramFields = new ArrayList<>();

    // ---- Editor position ----
    private float editorX;
    private float editorY;

    // ---- Execution state ----
    private NodeStatus status = NodeStatus.IDLE;
    private String errorMessage = "";

    /** True once @In field initial values have been copied to their ports as defaults */
    private boolean inputDefaultsCaptured;

    /**
     * Metadata about a @Param-annotated field for editor display.
     */
    public static class ParamField {
        public final Field field;
        public final String name;
        public final float min;
        public final float max;
        public final String fileType; // empty = not a file field
        public final String[] choices; // null = no choice list

        ParamField(Field field, String name, float min, float max, String fileType, String[] choices) {
            this.field = field;
            this.name = name;
            this.min = min;
            this.max = max;
            this.fileType = fileType;
            // An empty choice array is normalised to null, so callers only need a null check.
            this.choices = (choices != null && choices.length > 0) ? choices : null;
        }

        /** @return true if this param should render as a file picker */
        public boolean isFileSelect() { return fileType != null && !fileType.isEmpty(); }
    }

    protected Node() {
        // Ids start at 1 and increase with each constructed node. After loading a graph,
        // setNextNodeId should be raised past the highest loaded id so new nodes do not collide.
        this.id = nextNodeId++;
        NodeInfo info = getClass().getAnnotation(NodeInfo.class);
        // Without @NodeInfo the simple class name is shown.
        this.displayName = (info != null) ? info.name() : getClass().getSimpleName();
        buildPorts();
    }

    // ---- Reflection-based port building ----

    /**
     * Scan fields for @In/@Out/@Param annotations and create corresponding ports/params.
     */
    private void buildPorts() {
        // Only fields declared directly on the concrete class are scanned. Ports or params
        // declared in an intermediate superclass are not registered.
        for (Field f : getClass().getDeclaredFields()) {
            f.setAccessible(true);

            // @In ports
            In inAnn = f.getAnnotation(In.class);
            if (inAnn != null) {
                // An empty annotation value falls back to the field name. Two fields with the same
                // port name leave only the later one in the map.
                String name = inAnn.value().isEmpty() ? f.getName() : inAnn.value();
                DataType dt = DataType.fromClass(f.getType());
                InputPort port = new InputPort(name, dt);
                port.setOwnerNode(this);
                // Default value is taken from the field's initial value once
                // subclass initializers have run (see captureInputDefaults)
                inputs.put(name, port);
            }

            // @Out ports
            Out outAnn = f.getAnnotation(Out.class);
            if (outAnn != null) {
                String name = outAnn.value().isEmpty() ? f.getName() : outAnn.value();
                DataType dt = DataType.fromClass(f.getType());
                OutputPort port = new OutputPort(name, dt);
                port.setOwnerNode(this);
                outputs.put(name, port);
            }

            // @Param fields for editor UI
            Param paramAnn = f.getAnnotation(Param.class);
            if (paramAnn != null) {
                String name = paramAnn.value().isEmpty() ? f.getName() : paramAnn.value();
                paramFields.add(new ParamField(f, name,
                        paramAnn.min(), paramAnn.max(), paramAnn.fileType(), paramAnn.choices()));
            }
        }
    }

    // ---- Lifecycle ----

    /** Initialize resources. */
    public void init(FrameContext ctx) {}

    /** Execute node logic. */
    public abstract void execute(FrameContext ctx);

    /** Release resources. */
    public void destroy() {}

    // ---- Accessors ----

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { this.displayName = name; }

    public float getEditorX() { return editorX; }
    public float getEditorY() { return editorY; }
    public void setEditorPosition(float x, float y) { this.editorX = x; this.editorY = y; }

    public NodeStatus getStatus() { return status; }
    public void setStatus(NodeStatus status) { this.status = status; }
    public String getErrorMessage() { return errorMessage; }
    /**
     * Storing "" for a null message keeps getErrorMessage non-null.
     */
    public void setError(String msg) { this.status = NodeStatus.ERROR; this.errorMessage = msg != null ? msg : ""; }

    public Map<String, InputPort> getInputs() { captureInputDefaults(); return inputs; }
    public Map<String, OutputPort> getOutputs() { return outputs; }
    public List<ParamField> getParamFields() { return paramFields; }

    public InputPort getInput(String name) { captureInputDefaults(); return inputs.get(name); }

    /** Copy @In field initial values to their ports as defaults, once, after construction. */
    private void captureInputDefaults() {
        // The constructor runs buildPorts before subclass field initializers, so field values are
        // only meaningful afterwards; this capture is deferred to the first port access instead.
        // The flag is set before the loop, so the capture runs once even if it fails partway.
        if (inputDefaultsCaptured) return;
        inputDefaultsCaptured = true;
        for (Field f : getClass().getDeclaredFields()) {
            In inAnn = f.getAnnotation(In.class);
            if (inAnn == null) continue;
            String name = inAnn.value().isEmpty() ? f.getName() : inAnn.value();
            InputPort port = inputs.get(name);
            if (port == null) continue;
            try {
                f.setAccessible(true);
                Object val = f.get(this);
                if (val != null) port.setDefaultValue(val);
            } catch (IllegalAccessException ignored) {}
        }
    }
    public OutputPort getOutput(String name) { return outputs.get(name); }

    /** Category from @NodeInfo annotation, defaults to "General". */
    public String getCategory() {
        NodeInfo info = getClass().getAnnotation(NodeInfo.class);
        // The category falls back to "General" only when @NodeInfo is absent.
        return info != null ? info.category() : "General";
    }

    // ---- Framework push helpers ----

    /** Push all @Out field values to their OutputPorts via reflection. */
    protected void pushOutputs() {
        for (Field f : getClass().getDeclaredFields()) {
            Out outAnn = f.getAnnotation(Out.class);
            if (outAnn != null) {
                String name = outAnn.value().isEmpty() ? f.getName() : outAnn.value();
                OutputPort port = outputs.get(name);
                if (port != null) {
                    try {
                        f.setAccessible(true);
                        // Null field values are pushed as well.
                        port.set(f.get(this));
                    } catch (IllegalAccessException ignored) {}
                }
            }
        }
    }

    /** Pull input values from connected OutputPorts and assign to @In fields via reflection. */
    protected void pullInputs() {
        // Capturing must happen before the first pull below overwrites the @In fields. Otherwise
        // linked values would be recorded as defaults.
        captureInputDefaults();
        for (Field f : getClass().getDeclaredFields()) {
            In inAnn = f.getAnnotation(In.class);
            if (inAnn != null) {
                String name = inAnn.value().isEmpty() ? f.getName() : inAnn.value();
                InputPort port = inputs.get(name);
                if (port != null) {
                    try {
                        f.setAccessible(true);
                        if (port.isConnected()) {
                            Object val = port.pull();
                            // A connected port that yields null leaves the field at its previous
                            // value.
                            if (val != null) f.set(this, val);
                        } else {
                            // Use default value if no link
                            Object def = port.getDefaultValue();
                            // A null default cannot be written into a primitive field, so such a
                            // field keeps its current value. Reference fields are reset to the
                            // default, null included.
                            if (def != null || !f.getType().isPrimitive()) {
                                f.set(this, def);
                            }
                        }
                    } catch (IllegalAccessException ignored) {}
                }
            }
        }
    }

    /**
     * Deep clone this node — copies identity, editor position and @Param values.
     */
    public Node deepClone() {
        try {
            // Requires a no-arg constructor. Constructing the clone still advances nextNodeId,
            // even though its id is overwritten just below.
            Node clone = (Node) getClass().getDeclaredConstructor().newInstance();
            // The clone shares the original's id. Status, error message and port links are not
            // copied, so the clone starts IDLE with fresh, unconnected ports.
            clone.setId(this.id);
            clone.setDisplayName(this.displayName);
            clone.setEditorPosition(this.editorX, this.editorY);

            // Copy @Param values
            for (ParamField pf : paramFields) {
                Field srcField = pf.field;
                srcField.setAccessible(true);
                Object val = srcField.get(this);
                // The clone has the same concrete class, so each @Param field is looked up there
                // by name.
                Field dstField = clone.getClass().getDeclaredField(srcField.getName());
                dstField.setAccessible(true);
                dstField.set(clone, val);
            }

            return clone;
        } catch (Exception e) {
            // Any reflective failure, such as a missing no-arg constructor, is rethrown unchecked
            // with the class name.
            throw new RuntimeException("Failed to deep clone node: " + getClass().getName(), e);
        }
    }

    // ---- Static ID management (for serialization) ----

    public static void setNextNodeId(int id) { nextNodeId = id; }
    public static int peekNextNodeId() { return nextNodeId; }
}
