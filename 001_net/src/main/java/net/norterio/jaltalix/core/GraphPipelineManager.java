/*
 * Builds, loads and runs the character's node graph and carries player state into it. The two
 * builders wire a shared core (model, input, state detector, VMD player, state machine) and the
 * shared tail of finishSkelChain, then only record the draft; init commits it through
 * LiveGraphManager and swaps in the live graph. tick runs one frame either on the render thread or
 * on a single daemon worker, and awaitWorker is the join point that graph accessors pass through,
 * taking in the worker's published vertex copy. Setters write into pendingContext, which reaches
 * frameContext only when the next tick starts.
 */
package net.norterio.jaltalix.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphSerializer;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.nodes.humanoid.Humanoid2PmxNode;
import com.zalbetro.ngengine.nodes.mm.MM3RuntimeNode;
import com.zalbetro.ngengine.nodes.mm.Mm3FeatureSchemaNode;
import com.zalbetro.ngengine.nodes.mm.Mm3ToHumanoidNode;
import com.zalbetro.ngengine.nodes.mm.Mmdb3DatabaseNode;
import com.zalbetro.ngengine.nodes.mm.TrajectorySimNode;
import com.zalbetro.ngengine.nodes.model.MeshHandle;
import com.zalbetro.ngengine.nodes.model.ModelUpdateNode;
import com.zalbetro.ngengine.nodes.model.PmxModelNode;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import com.zalbetro.ngengine.nodes.model.RenderOutputNode;
import com.zalbetro.ngengine.nodes.physics.PhysicsWorldNode;
import com.zalbetro.ngengine.nodes.physics.PmxSkel2RBNode;
import com.zalbetro.ngengine.nodes.physics.RB2PmxSkelNode;
import com.zalbetro.ngengine.runtime.GraphTransaction;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import jaltalix.ConfigPaths;
import jaltalix.EquipmentLoader;
import jaltalix.FrameBuffer;
import jaltalix.GraphLoader;
import jaltalix.MeshRenderData;
import jaltalix.ModelConfig;
import jaltalix.NativeEngine;
import jaltalix.PmxModel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode;
import net.norterio.jaltalix.core.nodes.BasicVmdStateMachineNode;
import net.norterio.jaltalix.core.nodes.EquipmentPmxNode;
import net.norterio.jaltalix.core.nodes.ExpressionLayerNode;
import net.norterio.jaltalix.core.nodes.HumanoidFootIkBridgeNode;
import net.norterio.jaltalix.core.nodes.McBodyInterpolationNode;
import net.norterio.jaltalix.core.nodes.McInputDataNode;
import net.norterio.jaltalix.core.nodes.McJumpControllerNode;
import net.norterio.jaltalix.core.nodes.McStateDetectorNode;
import net.norterio.jaltalix.core.nodes.McWorldSyncNode;
import net.norterio.jaltalix.core.nodes.PlayerDirectPmxNode;
import net.norterio.jaltalix.core.nodes.PmxResidualMergeNode;
import net.norterio.jaltalix.core.nodes.VmdPlayerNode;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Animation runtime of the mod: builds the base (FK VMD) and full (motion-matching)
 * node graphs, loads/saves them, runs the live graph through the engine's
 * {@link LiveGraphManager} and feeds the Minecraft player state into its nodes.
 */
public class GraphPipelineManager implements AutoCloseable {

    /**
     * Pretty-printing Gson, used to write layout files and to read layouts and saved params into
     * plain maps.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Editor column width: add places a node at x = 50 + col * 260 and y = 100 + row * 200, so
     * column 17, row 0 lands at 4470, 100.
     */
    private static final float COL = 260f;

    /** Render-state snapshot for diagnostics and the perf HUD: the running pipeline and what its last frames measured. */
    public static final class StateSnapshot {
        /**
         * Six zero times and four zero counts, the sizes the constructor reads.
         */
        public static final StateSnapshot EMPTY = new StateSnapshot("none", new float[6], new int[4]);
        public final String pipeline;
        /** Milliseconds: tick on the render thread, graph execution, render-thread vertex copy, worker frame, publish; GPU skinning in microseconds. */
        public final float renderTickMs, graphExecMs, copyMs, workerMs, publishMs, gpuUs;
        /** Async frames submitted to the worker, published, rejected (the worker was busy) and dropped (never drawn). */
        public final int submitted, published, rejected, dropped;

        /**
         * ms needs at least six entries and counts four, in the order of the fields;
         * getRenderStateSnapshot builds them in that order.
         */
        StateSnapshot(String pipeline, float[] ms, int[] counts) {
            this.pipeline = pipeline;
            renderTickMs = ms[0];
            graphExecMs = ms[1];
            copyMs = ms[2];
            workerMs = ms[3];
            publishMs = ms[4];
            gpuUs = ms[5];
            submitted = counts[0];
            published = counts[1];
            rejected = counts[2];
            dropped = counts[3];
        }
    }

    /**
     * Holds the draft and the live graph; init hands it the draft and reads the live graph back.
     */
    private final LiveGraphManager liveManager = new LiveGraphManager();
    private final FrameContext frameContext = new FrameContext();
    /** Built or loaded graph until init; the live graph afterwards. */
    private Graph graph;
    /**
     * Empty until a builder or a loaded graph file sets it; while empty, a loaded graph's own
     * model path is adopted and getInitialRenderData loads nothing.
     */
    private String modelPath = "";
    private String pipelineFlowProfile = ModelConfig.PIPELINE_FLOW_DEFAULT;
    /**
     * What the caller asked for; executionMode is what resolveExecutionMode actually runs each
     * tick.
     */
    private String requestedPipelineMode = ModelConfig.WORLD_PIPELINE_SYNC;
    private boolean physicsEnabled = true;
    /**
     * volatile because isActive and setActive may be called from another thread than tick.
     */
    private volatile boolean active = true;
    private Runnable preTickCallback;
    private MeshRenderData initialRenderData;
    /**
     * The copy handed out for drawing; in async mode it trades places with workerBuffer each time
     * awaitWorker collects a frame, so two direct buffers alternate.
     */
    private ByteBuffer vertexBuffer;
    private long lastTickNanos;
    private int frameId;
    private String mainHandItemId = "", offHandItemId = "", headItemId = "", chestItemId = "", legsItemId = "", feetItemId = "";
    private String collectedEquipment;
    private final float[] entityPos = new float[3];
    /**
     * null after a teleport or camera switch so the next acceleration is zero instead of a spike.
     */
    private float[] lastEntityVel;
    /** Frame-context entries set on the render thread; they reach the context when the next frame starts. */
    private final Map<String, Object> pendingContext = new HashMap<>();
    // World pipeline: the mode running, one worker thread for async frames, the copy it publishes, GPU skinning.
    private String executionMode = ModelConfig.WORLD_PIPELINE_SYNC;
    /**
     * Empty when the requested mode runs as asked.
     */
    private String fallbackReason = "";
    private ExecutorService worker;
    /**
     * Non-null from submit until awaitWorker collects it.
     */
    private Future<?> inFlight;
    private ByteBuffer workerBuffer;
    /**
     * fresh: a collected worker copy that tick has not yet reported; drawPublished:
     * getVertexBuffer hands out that copy instead of copying again.
     */
    private boolean drawPublished, fresh;
    /**
     * null means not yet probed, empty means GPU skinning may run, any other text is the reason it
     * cannot.
     */
    private String gpuUnavailable;
    /**
     * gpuSkinPmx is the model pointer whose static data is in the GPU context, 0 when none.
     */
    private long gpuSkinCtx, gpuSkinPmx;
    private int gpuOutputVbo;
    /**
     * volatile because executeFrame writes them on the worker while the render thread reads them
     * for snapshots.
     */
    private volatile float graphExecMs, workerMs, publishMs;
    private float renderTickMs, copyMs, gpuUs;
    /**
     * Counters that only grow; they feed the snapshot for the perf HUD.
     */
    private int submitted, published, rejected, dropped;

    public GraphPipelineManager() {
        // Read again in init, so an engine handle set after construction still reaches the frame
        // context.
        frameContext.enginePtr = NativeEngine.engineHandle;
    }

    // ── Default pipelines ──────────────────────────────────────────────────

    /** Base flow: FK VMD state machine, no motion matching. */
    public void buildBasicMovementNoMmPipeline(String modelPath, float scale) {
        // The graph is built locally and only stored by setGraph, so a failure while wiring leaves
        // the current graph untouched.
        Graph g = new Graph();
        Node[] core = addCore(g, modelPath, scale, "base");
        Node pmx = core[0];
        Node asm = core[3];
        // Without motion matching the state machine takes its humanoid skeleton straight from the
        // model node.
        g.linkByName(pmx.getId(), "HumanoidSkel", asm.getId(), "HumanoidSkel");
        finishSkelChain(g, core, null);
        // Only records the draft and its flow; init must run before tick does anything.
        setGraph(g, modelPath, "base");
    }

    /** Full flow: motion matching from an MMDB3 database under the FK state machine. */
    public void buildBasicMovementPipeline(String modelPath, String mmdb3Path, float scale) {
        Graph g = new Graph();
        Node[] core = addCore(g, modelPath, scale, "full");
        // Indexes follow addCore's return order: 0 model, 1 input, 3 state machine.
        Node pmx = core[0], input = core[1], asm = core[3];
        Mmdb3DatabaseNode dbNode = new Mmdb3DatabaseNode();
        // A null database path becomes empty rather than being stored as null.
        dbNode.databasePath = mmdb3Path != null ? mmdb3Path : "";
        Node db = add(g, dbNode, 0, 2);
        Node trajSim = add(g, new TrajectorySimNode(), 1, 2);
        Node jump = add(g, new McJumpControllerNode(), 1, 3);
        Node schema = add(g, new Mm3FeatureSchemaNode(), 2, 2);
        Node mm3 = add(g, new MM3RuntimeNode(), 3, 2);
        Node mm3h = add(g, new Mm3ToHumanoidNode(), 4, 2);

        // The input node hands out {forward, strafe}; the trajectory takes StickZ as forward and StickX as sideways.
        g.linkByName(input.getId(), "StickX", trajSim.getId(), "StickZ");
        g.linkByName(input.getId(), "StickZ", trajSim.getId(), "StickX");
        g.linkByName(input.getId(), "LookYaw", trajSim.getId(), "LookYaw");
        g.linkByName(input.getId(), "JumpPressed", jump.getId(), "JumpPressed");
        g.linkByName(jump.getId(), "RootYOffset", trajSim.getId(), "RootYOffset");
        // The jump controller's search tag and root offset drive both the trajectory and the
        // matching runtime, so the two stay in step on jumps.
        g.linkByName(jump.getId(), "SearchTag", mm3.getId(), "SearchTag");
        g.linkByName(jump.getId(), "RootYOffset", mm3.getId(), "RootYOffset");
        g.linkByName(trajSim.getId(), "TrajPos", schema.getId(), "TrajPos");
        g.linkByName(trajSim.getId(), "TrajDir", schema.getId(), "TrajDir");
        g.linkByName(trajSim.getId(), "PastTrajPos", schema.getId(), "PastTrajPos");
        g.linkByName(trajSim.getId(), "PastTrajDir", schema.getId(), "PastTrajDir");
        // One database node feeds the schema, the runtime and the humanoid conversion, so all
        // three read the same data.
        g.linkByName(db.getId(), "Database", schema.getId(), "Database");
        g.linkByName(db.getId(), "Database", mm3.getId(), "Database");
        g.linkByName(trajSim.getId(), "TrajPos", mm3.getId(), "TrajPos");
        g.linkByName(trajSim.getId(), "TrajDir", mm3.getId(), "TrajDir");
        g.linkByName(trajSim.getId(), "InPlaceTurn", mm3.getId(), "InPlaceTurn");
        g.linkByName(schema.getId(), "FeatureQuery", mm3.getId(), "FeatureQuery");
        g.linkByName(mm3.getId(), "BoneRotations", mm3h.getId(), "BoneRotations");
        g.linkByName(mm3.getId(), "BonePositions", mm3h.getId(), "BonePositions");
        g.linkByName(db.getId(), "Database", mm3h.getId(), "Database");
        // mm3h retargets onto the model's humanoid skeleton, and its output, not the model's,
        // becomes the state machine's input pose.
        g.linkByName(pmx.getId(), "HumanoidSkel", mm3h.getId(), "HumanoidSkel");
        g.linkByName(mm3h.getId(), "HumanoidSkel", asm.getId(), "HumanoidSkel");

        // The foot IK bridge is only part of the full flow; finishSkelChain inserts it after the
        // direct-pose node.
        finishSkelChain(g, core, add(g, new HumanoidFootIkBridgeNode(), 8, 0));
        setGraph(g, modelPath, "full");
    }

    /** PMX model, MC input, state detector, VMD player and the animation state machine. */
    private Node[] addCore(Graph g, String modelPath, float scale, String flow) {
        // A null path is stored as empty so the node never gets null.
        PmxModelNode pmxNode = new PmxModelNode();
        pmxNode.modelPath = modelPath != null ? modelPath : "";
        // Unit scale is the engine constant; the caller's scale becomes the world scale.
        pmxNode.unitScale = ModelConfig.ENGINE_UNIT_SCALE;
        pmxNode.worldScale = scale;
        Node pmx = add(g, pmxNode, 0, 0);
        Node input = add(g, new McInputDataNode(), 0, 1);
        Node state = add(g, new McStateDetectorNode(), 1, 1);
        Node player = add(g, new VmdPlayerNode(), 1, 3);
        AnimStateMachineNode asmNode = new AnimStateMachineNode();
        // The state machine's config file is per flow ("base" or "full"), and its VMD files come
        // from the configured motion directory.
        asmNode.configPath = ConfigPaths.getAnimationPath(CsmClientEnvironment.configDir(), flow).toString();
        asmNode.vmdBaseDir = ModelConfig.resolveMotionDir(CsmClientEnvironment.gameDir(), CsmClientRuntime.config()).toString();
        Node asm = add(g, asmNode, 5, 1);

        g.linkByName(input.getId(), "MoveSpeed", state.getId(), "MoveSpeed");
        g.linkByName(input.getId(), "SneakHeld", state.getId(), "SneakHeld");
        g.linkByName(input.getId(), "JumpPressed", state.getId(), "JumpPressed");
        g.linkByName(input.getId(), "FlyToggle", state.getId(), "FlyToggle");
        g.linkByName(pmx.getId(), "PmxSkel", asm.getId(), "PmxSkel");
        // These ports share names on both ends, so they are linked in a loop.
        for (String port : new String[] {"BodyState", "DualMode", "UpperBodyMode", "RightActionState", "LeftActionState", "ExternalConditions"}) {
            g.linkByName(state.getId(), port, asm.getId(), port);
        }
        for (String port : new String[] {"PlayerActive", "PlayerVmdPath", "PlayerLoop", "PlayerFrame"}) {
            g.linkByName(player.getId(), port, asm.getId(), port);
        }
        // Callers depend on this order: 0 model, 1 input, 2 state detector, 3 state machine.
        return new Node[] {pmx, input, state, asm};
    }

    /**
     * Body look and world root on the state machine's humanoid, back to PMX, residual and
     * direct poses, optional foot IK bridge, expression morphs, model update, equipment, physics, render.
     */
    private void finishSkelChain(Graph g, Node[] core, Node footIk) {
        // footIk may be null; the base flow passes null, the full flow a foot IK bridge.
        Node pmx = core[0], input = core[1], state = core[2], asm = core[3];
        Node body = add(g, new McBodyInterpolationNode(), 6, 1);
        Node sync = add(g, new McWorldSyncNode(), 7, 1);
        Node h2p = add(g, new Humanoid2PmxNode(), 8, 1);
        Node merge = add(g, new PmxResidualMergeNode(), 9, 1);
        Node direct = add(g, new PlayerDirectPmxNode(), 10, 1);
        Node expr = add(g, new ExpressionLayerNode(), 11, 0);
        Node upd = add(g, new ModelUpdateNode(), 12, 0);
        Node equip = add(g, new EquipmentPmxNode(), 13, 0);
        Node s2rb = add(g, new PmxSkel2RBNode(), 14, 1);
        Node phys = add(g, new PhysicsWorldNode(), 15, 1);
        Node rb2s = add(g, new RB2PmxSkelNode(), 16, 1);
        Node ren = add(g, new RenderOutputNode(), 17, 0);

        // The humanoid pose passes body look, then world sync, then Humanoid2Pmx back onto the
        // model's PMX skeleton.
        g.linkByName(asm.getId(), "HumanoidSkel", body.getId(), "HumanoidSkel");
        g.linkByName(input.getId(), "HeadYaw", body.getId(), "HeadYaw");
        g.linkByName(input.getId(), "BodyYaw", body.getId(), "BodyYaw");
        g.linkByName(input.getId(), "LookPitch", body.getId(), "Pitch");
        g.linkByName(state.getId(), "BattleMode", body.getId(), "BattleMode");
        g.linkByName(body.getId(), "HumanoidSkel", sync.getId(), "HumanoidSkel");
        g.linkByName(sync.getId(), "HumanoidSkel", h2p.getId(), "HumanoidSkel");
        g.linkByName(pmx.getId(), "PmxSkel", h2p.getId(), "PmxSkel");
        // The merge takes the retargeted skeleton as primary plus the state machine's residual
        // skeleton and mask.
        g.linkByName(h2p.getId(), "PmxSkel", merge.getId(), "PrimaryPmxSkel");
        g.linkByName(asm.getId(), "ResidualPmxSkel", merge.getId(), "ResidualPmxSkel");
        g.linkByName(asm.getId(), "ResidualBoneMask", merge.getId(), "ResidualBoneMask");
        g.linkByName(merge.getId(), "PmxSkel", direct.getId(), "BasePmxSkel");
        g.linkByName(asm.getId(), "DirectPmxSkel", direct.getId(), "DirectPmxSkel");
        g.linkByName(input.getId(), "BodyYaw", direct.getId(), "BodyYaw");
        // The node whose PmxSkel feeds the expression and model-update nodes: the direct-pose
        // node, or the foot IK bridge when one is given.
        Node skel = direct;
        if (footIk != null) {
            g.linkByName(direct.getId(), "PmxSkel", footIk.getId(), "PmxSkel");
            skel = footIk;
        }
        for (String port : new String[] {"ExprState", "ExprVmd", "ExprLoop", "ExprStack", "ExprStackJson"}) {
            g.linkByName(asm.getId(), port, expr.getId(), port);
        }
        g.linkByName(skel.getId(), "PmxSkel", expr.getId(), "PmxSkel");
        g.linkByName(pmx.getId(), "Mesh", expr.getId(), "Mesh");
        g.linkByName(skel.getId(), "PmxSkel", upd.getId(), "PmxSkel");
        g.linkByName(expr.getId(), "Mesh", upd.getId(), "Mesh");
        // The equipment skeleton goes both into the rigid-body conversion and into rb2s, which
        // also gets the simulated bodies back from physics.
        g.linkByName(upd.getId(), "PmxSkel", equip.getId(), "PmxSkel");
        g.linkByName(equip.getId(), "PmxSkel", s2rb.getId(), "PmxSkel");
        g.linkByName(pmx.getId(), "RigidBody", s2rb.getId(), "RigidBody");
        g.linkByName(s2rb.getId(), "RigidBody", phys.getId(), "RigidBody");
        g.linkByName(phys.getId(), "RigidBody", rb2s.getId(), "RigidBody");
        g.linkByName(equip.getId(), "PmxSkel", rb2s.getId(), "PmxSkel");
        // Render output gets the model, the skeleton after physics and the mesh after model
        // update.
        g.linkByName(pmx.getId(), "Model", ren.getId(), "Model");
        g.linkByName(rb2s.getId(), "PmxSkel", ren.getId(), "PmxSkel");
        g.linkByName(upd.getId(), "Mesh", ren.getId(), "Mesh");
    }

    /**
     * Sets the editor position from column and row before adding, so built graphs open laid out.
     */
    private static Node add(Graph g, Node node, int col, int row) {
        node.setEditorPosition(50f + col * COL, 100f + row * 200f);
        g.addNode(node);
        return node;
    }

    /**
     * Changes only the draft and its flow; the live graph stays as it is until init.
     */
    private void setGraph(Graph g, String modelPath, String flow) {
        this.graph = g;
        this.modelPath = modelPath != null ? modelPath : "";
        this.pipelineFlowProfile = flow;
    }

    // ── Graph files and layout ─────────────────────────────────────────────

    /** Loads a graph file and inits it as the live graph; false when it cannot be read or inited. */
    public boolean loadGraphFromFile(String path) {
        Graph loaded;
        try {
            // On a read failure the error is printed and the current graph stays.
            loaded = GraphLoader.load(path);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to load graph " + path + ": " + e.getMessage());
            return false;
        }
        // An empty graph is rejected and the current one kept.
        if (loaded.getNodes().isEmpty()) {
            return false;
        }
        // The graph file is per flow, not per model: a model already chosen stays.
        for (Node node : loaded.getNodes().values()) {
            // With no model chosen, the first node's path is adopted and, unless blank, copied to
            // any later model nodes in the loop.
            if (node instanceof PmxModelNode pmxNode) {
                if (!modelPath.isBlank()) pmxNode.modelPath = modelPath;
                else modelPath = pmxNode.modelPath;
            }
        }
        graph = loaded;
        // The loaded graph becomes the draft before init, so a failed init leaves it in graph
        // unless a live graph existed.
        return init();
    }

    public void saveGraphToFile(String path) throws IOException {
        // Waits so the worker is not running a frame over the graph while it is written out.
        awaitWorker();
        if (graph != null) {
            GraphSerializer.saveToFile(graph, path);
        }
    }

    /** Writes the node editor positions and editor state. */
    public void saveLayoutToFile(String path) throws IOException {
        if (graph == null) return;
        Map<String, Object> nodes = new LinkedHashMap<>();
        for (Node node : graph.getNodes().values()) {
            // Keys are node ids as text, the form applyLayoutFromFile parses back.
            nodes.put(String.valueOf(node.getId()), new float[] {node.getEditorX(), node.getEditorY()});
        }
        Map<String, Object> layout = new LinkedHashMap<>();
        layout.put("nodes", nodes);
        if (graph.getEditorState() != null) {
            layout.put("editorState", graph.getEditorState());
        }
        Path file = Path.of(path);
        // The parent directory is created on demand; a bare file name has no parent and is written
        // in the working directory.
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(layout));
    }

    public void applyLayoutFromFile(String path) {
        // Does nothing without a graph, a path or an existing file.
        if (graph == null || path == null || !Files.exists(Path.of(path))) return;
        try {
            // Gson reads numbers as Double and arrays as lists into such a map, hence the Number
            // and List checks below.
            Map<String, Object> layout = GSON.fromJson(Files.readString(Path.of(path)), new StringMapTypeToken().getType());
            if (layout == null) return;
            if (layout.get("nodes") instanceof Map<?, ?> nodes) {
                for (Map.Entry<?, ?> e : nodes.entrySet()) {
                    // A non-numeric key throws, and the catch below logs it; positions already set
                    // stay.
                    Node node = graph.getNode(Integer.parseInt(String.valueOf(e.getKey())));
                    // Entries for ids not in the graph, or with fewer than two numbers, are
                    // skipped.
                    if (node != null && e.getValue() instanceof java.util.List<?> xy && xy.size() >= 2) {
                        node.setEditorPosition(((Number) xy.get(0)).floatValue(), ((Number) xy.get(1)).floatValue());
                    }
                }
            }
            if (layout.get("editorState") instanceof String state) {
                graph.setEditorState(state);
            }
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to apply graph layout " + path + ": " + e.getMessage());
        }
    }

    /** Copies the params of a saved graph's nodes onto this graph's nodes of the same class. */
    public void applyParamsFromSavedGraph(String path) {
        // Waits because params are written straight into the nodes' fields.
        awaitWorker();
        if (graph == null) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(Path.of(path))).getAsJsonObject();
            for (JsonElement el : root.getAsJsonArray("nodes")) {
                JsonObject saved = el.getAsJsonObject();
                if (!saved.has("class") || !saved.has("params")) continue;
                // Matched by fully qualified class name; only the first such node in the graph
                // gets the saved params.
                Node target = findNode(saved.get("class").getAsString());
                if (target == null) continue;
                Map<String, Object> params = GSON.fromJson(saved.get("params"), new StringMapTypeToken().getType());
                for (Node.ParamField pf : target.getParamFields()) {
                    // Params missing from the saved node are skipped, as is the model node's Model
                    // param, so the chosen model stays.
                    if (!params.containsKey(pf.name) || target instanceof PmxModelNode && "Model".equals(pf.name)) continue;
                    setParam(target, pf, params.get(pf.name));
                }
            }
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to apply saved graph params " + path + ": " + e.getMessage());
        }
    }

    /**
     * Sets only float, int, boolean and String fields; a saved 2.7 for an int field becomes 2
     * through intValue, and any other type pair is silently ignored.
     */
    private static void setParam(Node node, Node.ParamField pf, Object value) throws IllegalAccessException {
        Class<?> type = pf.field.getType();
        // Needed because param fields may be private.
        pf.field.setAccessible(true);
        if (value instanceof Number n) {
            if (type == float.class || type == Float.class) pf.field.set(node, n.floatValue());
            else if (type == int.class || type == Integer.class) pf.field.set(node, n.intValue());
        } else if (value instanceof Boolean b && (type == boolean.class || type == Boolean.class)) {
            pf.field.set(node, b);
        } else if (value instanceof String s && type == String.class) {
            pf.field.set(node, s);
        }
    }

    /** True if the graph's nodes fit the flow: full needs motion matching, base has neither it nor the legacy basic state machine. */
    public boolean matchesFlowProfileTopology(String flowProfile) {
        // Any one of the four motion-matching node types counts as motion matching.
        boolean motionMatching = findNode(MM3RuntimeNode.class) != null || findNode(Mm3FeatureSchemaNode.class) != null
                || findNode(Mm3ToHumanoidNode.class) != null || findNode(TrajectorySimNode.class) != null;
        if (ModelConfig.PIPELINE_FLOW_FULL.equals(ModelConfig.normalizePipelineFlow(flowProfile))) {
            return motionMatching;
        }
        // Base fits only without motion matching and without a BasicVmdStateMachineNode; that
        // lookup goes through liveNode and waits for the worker.
        return !motionMatching && getBasicVmdStateMachineNode() == null;
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    /** Validates, builds and inits the graph through the engine's transaction and makes it live; false when it has no loaded model. */
    public boolean init() {
        // Waits for the worker and drops an unread published copy first, because the commit
        // replaces the nodes a worker frame would use.
        awaitWorker();
        discardPublished();
        if (graph == null) return false;
        frameContext.enginePtr = NativeEngine.engineHandle;
        // Model path and flow go straight into the context, so the new nodes see them while they
        // init.
        frameContext.put("pmxModelPath", modelPath);
        frameContext.put(EquipmentPmxNode.CTX_BASE_MODEL_PATH, modelPath);
        // Forces the next setEquippedItemIds call to collect descriptors for the new graph, even
        // with the same items.
        collectedEquipment = null;
        frameContext.put("csm.pipelineFlowProfile", pipelineFlowProfile);
        // Saved because graph is replaced by the live graph below, which gets it back.
        String editorState = graph.getEditorState();
        liveManager.replaceDraft(graph);
        GraphTransaction.Result result = liveManager.applyDraft(frameContext);
        if (!result.success) {
            System.err.println("[JaltaLix] Graph pipeline init failed: " + result.errorMessage);
            // On failure graph points at the previous live graph if there is one; otherwise it
            // stays the rejected draft.
            if (liveManager.isLive()) graph = liveManager.getLiveGraph();
            return false;
        }
        graph = liveManager.getLiveGraph();
        graph.setEditorState(editorState);
        // The stored physics setting is applied to the new physics nodes.
        applyPhysicsEnabled();
        // Makes the next tick use the default dt of 1/60 s instead of the time since an older
        // frame.
        lastTickNanos = 0L;
        PmxModelNode pmxNode = getPmxModelNode();
        // Success needs a model node with an empty error message; a committed graph without one
        // returns false yet stays live.
        return pmxNode != null && pmxNode.getErrorMessage().isEmpty();
    }

    /** Re-commits the (edited) graph: the old nodes are destroyed, the new ones inited. */
    public boolean reapplyGraph() {
        return init();
    }

    public void setPreTickCallback(Runnable callback) {
        this.preTickCallback = callback;
    }

    /**
     * Runs one frame of the live graph in the running mode: on the render thread (sync), or on the worker (async),
     * the render thread then drawing the last output the worker published. False when there is nothing new to draw.
     */
    public boolean tick() {
        // Inactive or not yet committed: nothing runs and nothing new is drawn.
        if (!active || !liveManager.isLive()) return false;
        long now = System.nanoTime();
        // Resolved every tick, so a mode change or a GPU failure takes effect on the next frame.
        resolveExecutionMode();
        boolean async = !ModelConfig.WORLD_PIPELINE_SYNC.equals(executionMode);
        // A busy worker rejects the tick without moving pendingContext or lastTickNanos, so the
        // next accepted tick's dt spans the skipped time.
        if (async && inFlight != null && !inFlight.isDone()) {
            rejected++;
            renderTickMs = (System.nanoTime() - now) / 1.0e6f;
            return false;
        }
        // Collects the previous worker frame, if any, before the context is touched again.
        awaitWorker();
        // Sync always has a new frame; async only when awaitWorker just published one, so a failed
        // worker frame makes tick return false.
        boolean drawNew = !async || fresh;
        fresh = false;
        // GPU skinning runs here on the render thread while no worker frame runs, on the output
        // just collected.
        if (drawNew && executionMode.startsWith(ModelConfig.WORLD_PIPELINE_ASYNC_GPU)) dispatchGpuSkinning();
        drawPublished = async;
        if (preTickCallback != null) preTickCallback.run();
        // The first tick after init uses 1/60 s; later ticks use the measured gap capped at 0.1 s,
        // so a 250 ms stall counts as 0.1 s.
        float dt = lastTickNanos == 0L ? 1f / 60f : Math.min((now - lastTickNanos) / 1.0e9f, 0.1f);
        lastTickNanos = now;
        frameContext.dt = dt;
        frameContext.totalTime += dt;
        // A new id every frame, so nodes can tell frames apart.
        frameContext.put("physicsDebugFrameId", ++frameId);
        frameContext.put("csm.snapshotTotalTime", frameContext.totalTime);
        frameContext.put("csm.snapshotDt", dt);
        frameContext.put("jaltalix.skipCpuRenderSkinning", isRenderOutputGpuBacked());
        // Moved now, before the frame is submitted, so a worker frame sees them and the render
        // thread never writes frameContext meanwhile.
        pendingContext.forEach(frameContext::put);
        pendingContext.clear();
        if (async) {
            if (worker == null) {
                // Created on the first async tick; a daemon thread so it does not keep the JVM
                // alive at exit.
                worker = Executors.newSingleThreadExecutor(r -> {
                    Thread thread = new Thread(r, "JaltaLix graph worker");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            // A GPU-backed output is drawn from the GPU buffer, so the worker skips the CPU vertex
            // copy.
            boolean copy = !isRenderOutputGpuBacked();
            inFlight = worker.submit(() -> executeFrame(true, copy));
            submitted++;
        } else {
            executeFrame(false, false);
        }
        renderTickMs = (System.nanoTime() - now) / 1.0e6f;
        return drawNew;
    }

    /** One graph frame; on the worker it ends by publishing a copy of the render output for the render thread. */
    private void executeFrame(boolean onWorker, boolean copy) {
        long start = System.nanoTime();
        // The frame buffer's begin and end bracket the graph frame with its time and dt.
        FrameBuffer.beginFrame(frameContext.totalTime, frameContext.dt);
        liveManager.executeFrame(frameContext);
        FrameBuffer.endFrame();
        long executed = System.nanoTime();
        graphExecMs = (executed - start) / 1.0e6f;
        if (onWorker) {
            // Reuses workerBuffer; copyRenderOutput allocates a new one only when the size changes
            // and answers null without a valid mesh.
            if (copy) workerBuffer = copyRenderOutput(workerBuffer);
            long end = System.nanoTime();
            publishMs = (end - executed) / 1.0e6f;
            workerMs = (end - start) / 1.0e6f;
        } else {
            // Sync frames have no worker or publish phase, so both read 0 in the snapshot.
            publishMs = workerMs = 0f;
        }
    }

    /**
     * Waits for the frame on the worker, if any, so the render thread may touch the graph, and takes the copy it
     * published as the one drawn.
     */
    private void awaitWorker() {
        Future<?> frame = inFlight;
        if (frame == null) return;
        // Cleared before get, so a failed frame is counted once and not collected again.
        inFlight = null;
        try {
            frame.get();
            // The buffers swap instead of copying: the one drawn so far becomes the worker's next
            // target.
            ByteBuffer drawn = vertexBuffer;
            vertexBuffer = workerBuffer;
            workerBuffer = drawn;
            published++;
            fresh = true;
        } catch (InterruptedException e) {
            // The interrupt flag is set again for the caller; the frame counts as dropped.
            Thread.currentThread().interrupt();
            dropped++;
        } catch (ExecutionException e) {
            System.err.println("[JaltaLix] Graph worker frame failed: " + e.getCause());
            dropped++;
        }
    }

    /** The graph changes: a published copy not yet drawn is dropped, and the next vertices come from the new graph. */
    private void discardPublished() {
        // A published copy that tick never reported counts as dropped.
        if (fresh) dropped++;
        fresh = false;
        drawPublished = false;
    }

    /** The mode that runs: the requested one, async-gpu running as async-cpu (with the reason) where it cannot run. */
    private void resolveExecutionMode() {
        // Requested async-gpu: a probe reason turns it into async-cpu; no reason but no output
        // buffer yet gives async-gpu-pending; a buffer gives async-gpu. Other modes pass through
        // with an empty reason.
        String mode = requestedPipelineMode;
        String reason = "";
        if (ModelConfig.WORLD_PIPELINE_ASYNC_GPU.equals(mode)) {
            // Probed once and cached; dispatch failures and releaseRenderThreadGpuResources change
            // the cached value.
            if (gpuUnavailable == null) gpuUnavailable = probeGpuSkinning();
            reason = gpuUnavailable;
            mode = !reason.isEmpty() ? ModelConfig.WORLD_PIPELINE_ASYNC_CPU : gpuOutputVbo != 0 ? mode : "async-gpu-pending";
        }
        executionMode = mode;
        fallbackReason = reason;
    }

    /** Why async-gpu cannot run here, or empty: the -Djaltalix.asyncGpu switch, GL 4.3 compute, the engine's GPU skinning. */
    private String probeGpuSkinning() {
        // The property defaults to true, so only an explicit false turns GPU mode off.
        if (!Boolean.parseBoolean(System.getProperty("jaltalix.asyncGpu", "true"))) {
            return "GPU mode disabled by -Djaltalix.asyncGpu=false; running async-cpu.";
        }
        GLCapabilities caps;
        try {
            // Throws IllegalStateException when no GL context is current on this thread, treated
            // like missing capabilities.
            caps = GL.getCapabilities();
        } catch (IllegalStateException e) {
            caps = null;
        }
        if (caps == null || !caps.OpenGL43) {
            return "GL 4.3 compute is unavailable on the current render context; running async-cpu.";
        }
        // The context is made once and reused; only releaseRenderThreadGpuResources destroys it.
        if (gpuSkinCtx == 0L) gpuSkinCtx = DataFlowBridge.dfGpuSkinCtxCreate();
        if (gpuSkinCtx == 0L || !DataFlowBridge.dfGpuSkinCtxIsAvailable(gpuSkinCtx)) {
            return "GPU skinning is not available in the DataFlow engine; running async-cpu.";
        }
        return "";
    }

    /** async-gpu: skins the frame the worker finished into the GPU skinning output buffer (render thread, worker idle). */
    private void dispatchGpuSkinning() {
        MeshHandle mesh = renderMesh();
        PmxSkelHandle skel = renderSkel();
        if (mesh == null || !mesh.isValid() || skel == null) return;
        // Static model data is uploaded only when the model pointer changes; a 0 return is taken
        // as success and records the pointer.
        if (mesh.getPmxPtr() != gpuSkinPmx && DataFlowBridge.dfGpuSkinCtxUploadStatic(gpuSkinCtx, mesh.getPmxPtr()) == 0) {
            gpuSkinPmx = mesh.getPmxPtr();
        }
        // A failed static upload, dynamic upload or dispatch sets a reason, so the next
        // resolveExecutionMode runs async-cpu.
        if (mesh.getPmxPtr() == gpuSkinPmx
                && DataFlowBridge.dfGpuSkinCtxUploadDynamic(gpuSkinCtx, mesh.getVertsPtr(), skel.getBonesPtr()) == 0
                && DataFlowBridge.dfGpuSkinCtxDispatch(gpuSkinCtx) == 0) {
            // GPU time in microseconds and the output GL buffer come from the context after a
            // successful dispatch.
            gpuUs = DataFlowBridge.dfGpuSkinCtxGetLastGpuTimeUs(gpuSkinCtx);
            gpuOutputVbo = DataFlowBridge.dfGpuSkinCtxGetOutputGlBuffer(gpuSkinCtx);
        } else {
            gpuUnavailable = "GPU skinning failed for this model; running async-cpu.";
            gpuOutputVbo = 0;
        }
    }

    @Override
    public void close() {
        // The worker frame is finished first, then the worker stopped and the live graph shut
        // down, so no frame runs on nodes being torn down.
        awaitWorker();
        discardPublished();
        if (worker != null) worker.shutdown();
        worker = null;
        liveManager.shutdown();
        graph = null;
        initialRenderData = null;
        vertexBuffer = null;
    }

    public boolean isActive() { return active; }

    public void setActive(boolean active) { this.active = active; }

    // ── Player state ───────────────────────────────────────────────────────

    /** The equipped items; when they change (or a graph is inited) the equipment node gets their attachment descriptors. */
    public void setEquippedItemIds(String main, String off, String head, String chest, String legs, String feet) {
        mainHandItemId = main;
        offHandItemId = off;
        headItemId = head;
        chestItemId = chest;
        legsItemId = legs;
        feetItemId = feet;
        // Joined with "|" into one key; the same six ids as last time return early, while
        // equipping a helmet changes the third part and collects again.
        String equipped = String.join("|", main, off, head, chest, legs, feet);
        if (equipped.equals(collectedEquipment)) return;
        collectedEquipment = equipped;
        // Descriptors go through pendingContext, so the equipment node gets them with the next
        // frame.
        pendingContext.put(EquipmentPmxNode.CTX_ATTACHMENT_DESCRIPTORS, EquipmentLoader.collectEquipmentDescriptors(
                modelPath, main, off, head, chest, legs, feet, true, false, false, 0));
    }

    /** The equipment configs changed (e.g. the equipment editor exported one): the next equipped-items call collects again. */
    public void recollectEquipment() { collectedEquipment = null; }

    /**
     * Hands the player's frame state to the input, terrain, state detector and world sync nodes (they take it through
     * volatile fields, so a frame may run on the worker meanwhile); the context entries wait for the next frame.
     */
    public void feedMinecraftState(float[] moveDir, float moveSpeed, boolean jump, boolean sneak, boolean fly,
            float lookYaw, float lookPitch, float playerY, boolean inWater, float waterLevel, boolean onGround,
            float bodyYaw, float posX, float posY, float posZ,
            boolean sprinting, boolean swimming, boolean visuallySwimming, boolean inWaterState, boolean elytraFlying,
            boolean attacking, boolean usingItem, int useItemTicks, float fallDistance, float swimAmount, float horizontalSpeed,
            boolean boatRiding, boolean boatDriver, boolean boatPaddleLeft, boolean boatPaddleRight, boolean riding,
            boolean sleeping, boolean onLadder, boolean onGroundState, boolean creativeFlying, float swingProgress,
            int mainHandItemType, int offHandItemType, boolean mainHandCrossbowLoaded, boolean offHandCrossbowLoaded,
            int useAction, int attackHand, int useHand, String ridingEntityType, float groundDistance, float realSpeed,
            float rootRotX, float rootRotY, float rootRotZ, float rootRotW, float rootOffX, float rootOffY, float rootOffZ,
            boolean sleepAligned, float sleepYaw, int bedStepX, int bedStepZ, float sleepOffX, float sleepOffY, float sleepOffZ,
            float velX, float velY, float velZ) {
        // Read once into a local; the lookups below use findNode, not liveNode, so no wait for the
        // worker.
        Graph g = graph;
        if (g == null) return;
        McInputDataNode input = findNode(McInputDataNode.class);
        if (input != null) {
            input.setMinecraftInput(moveDir, moveSpeed, jump, sneak, fly, lookYaw, lookPitch, bodyYaw);
        }
        com.zalbetro.ngengine.nodes.data.TerrainDataNode terrain = findNode(com.zalbetro.ngengine.nodes.data.TerrainDataNode.class);
        if (terrain != null) {
            terrain.setTerrainData(playerY, inWater, waterLevel, onGround);
        }
        McStateDetectorNode state = findNode(McStateDetectorNode.class);
        if (state != null) {
            state.setFullState(sprinting, swimming, visuallySwimming, inWaterState, elytraFlying,
                    attacking, usingItem, useItemTicks, fallDistance, swimAmount, horizontalSpeed,
                    boatRiding, boatDriver, boatPaddleLeft, boatPaddleRight, riding, sleeping, onLadder, onGroundState,
                    creativeFlying, swingProgress, bodyYaw, mainHandItemType, offHandItemType,
                    useAction, attackHand, useHand, mainHandCrossbowLoaded, offHandCrossbowLoaded,
                    mainHandItemId, offHandItemId, headItemId, chestItemId, legsItemId, feetItemId,
                    ridingEntityType, groundDistance, realSpeed, velY);
        }
        McWorldSyncNode sync = findNode(McWorldSyncNode.class);
        if (sync != null) {
            sync.setRootTransform(rootRotX, rootRotY, rootRotZ, rootRotW, rootOffX, rootOffY, rootOffZ);
        }
        // Reused array; the context gets a clone below so later writes here do not change a value
        // already handed on.
        entityPos[0] = posX;
        entityPos[1] = posY;
        entityPos[2] = posZ;
        float[] vel = {velX, velY, velZ};
        float[] accel = new float[3];
        // Acceleration by finite difference over the last dt: velocity y going from -0.5 to -0.2
        // with dt 0.05 gives 6; zero on the first call or after a reset.
        if (lastEntityVel != null && frameContext.dt > 0f) {
            for (int i = 0; i < 3; i++) accel[i] = (vel[i] - lastEntityVel[i]) / frameContext.dt;
        }
        lastEntityVel = vel;
        pendingContext.put("physicsEntityPos", entityPos.clone());
        pendingContext.put("physicsEntityVel", vel);
        pendingContext.put("physicsEntityAccel", accel);
    }

    /** Physics mode (P key), first-person view and tick delta of this frame. */
    public void setRuntimeFrameExtras(int physicsMode, boolean firstPersonView, float tickDelta) {
        // Both reach frameContext with the next tick.
        pendingContext.put("physicsMode", physicsMode);
        pendingContext.put("mcFirstPersonView", firstPersonView);
    }

    /** Player position at the end of a client tick: the target the physics entity follows. */
    public void onGameTickCompleted(float x, float y, float z) {
        // Waits in pendingContext until the next tick.
        pendingContext.put("physicsEntityTargetPos", new float[] {x, y, z});
    }

    /** Position jump: the ragdoll and cloth worlds and the trajectory restart at the new place. */
    public void notifyTeleport() {
        // Waits because it resets node state directly rather than through the context.
        awaitWorker();
        Graph g = graph;
        if (g == null) return;
        for (Node node : g.getNodes().values()) {
            if (node instanceof PhysicsWorldNode physics) {
                physics.notifyRagdollTeleport();
                // Cloth restarts at the position last given to feedMinecraftState.
                physics.resetClothPhysicsTo(entityPos[0], entityPos[1], entityPos[2]);
            } else if (node instanceof TrajectorySimNode trajectory) {
                trajectory.teleportReset();
            }
        }
        // Clears the velocity history so the next acceleration is not taken across the jump.
        lastEntityVel = null;
    }

    /** After a first/third person switch the body yaw jumps: restart the trajectory and velocity history. */
    public void resyncAfterCameraSwitch() {
        // liveNode waits for the worker before the trajectory is reset.
        TrajectorySimNode trajectory = liveNode(TrajectorySimNode.class);
        if (trajectory != null) trajectory.teleportReset();
        lastEntityVel = null;
    }

    // ── Settings ───────────────────────────────────────────────────────────

    /** Toggles battle mode; returns the new state. */
    public boolean toggleBattleMode() {
        // Without a state detector this answers false and changes nothing.
        McStateDetectorNode state = getStateDetectorNode();
        if (state == null) return false;
        state.toggleBattleMode();
        return state.isBattleMode();
    }

    public void setAutoBattleEnabled(boolean enabled) {
        McStateDetectorNode state = getStateDetectorNode();
        if (state != null) state.setAutoBattleEnabled(enabled);
    }

    public void setPhysicsEnabled(boolean enabled) {
        physicsEnabled = enabled;
        // Stored first so a later init applies it to new physics nodes; the wait keeps the worker
        // off the nodes being changed.
        awaitWorker();
        applyPhysicsEnabled();
    }

    private void applyPhysicsEnabled() {
        Graph g = graph;
        if (g == null) return;
        for (Node node : g.getNodes().values()) {
            // Applies to every physics node in the graph.
            if (node instanceof PhysicsWorldNode physics) physics.enable = physicsEnabled;
        }
    }

    public void setPipelineFlowProfile(String flowProfile) {
        // Normalized before storing; the context gets it with the next tick.
        pipelineFlowProfile = ModelConfig.normalizePipelineFlow(flowProfile);
        pendingContext.put("csm.pipelineFlowProfile", pipelineFlowProfile);
    }

    public String getPipelineFlowProfile() { return pipelineFlowProfile; }

    public void setRequestedPipelineMode(String mode) {
        // Stored normalized; resolveExecutionMode reads it on the next tick.
        requestedPipelineMode = ModelConfig.normalizeWorldPipeline(mode);
    }

    public String getRequestedPipelineMode() { return requestedPipelineMode; }

    /** The mode the last frame ran in: sync, async-cpu, async-gpu or async-gpu-pending (GPU skinning not yet done). */
    public String getPipelineExecutionMode() { return executionMode; }

    /** Why the requested mode is not the one running, or empty. */
    public String getPipelineFallbackReason() { return fallbackReason; }

    // ── Graph, nodes and render output ─────────────────────────────────────

    // The graph, its context and nodes are handed out once the worker's frame is done.

    public Graph getGraph() {
        // Waits so the caller does not get a graph a worker frame is still using.
        awaitWorker();
        return graph;
    }

    public FrameContext getFrameContext() {
        awaitWorker();
        return frameContext;
    }

    public PmxModelNode getPmxModelNode() { return liveNode(PmxModelNode.class); }

    public McStateDetectorNode getStateDetectorNode() { return liveNode(McStateDetectorNode.class); }

    public McBodyInterpolationNode getBodyInterpolationNode() { return liveNode(McBodyInterpolationNode.class); }

    public AnimStateMachineNode getAnimStateMachineNode() { return liveNode(AnimStateMachineNode.class); }

    public BasicVmdStateMachineNode getBasicVmdStateMachineNode() { return liveNode(BasicVmdStateMachineNode.class); }

    /**
     * liveNode waits for the worker first; findNode only searches and is used where code is
     * already waiting or reads the volatile fields of nodes.
     */
    private <T extends Node> T liveNode(Class<T> type) {
        awaitWorker();
        return findNode(type);
    }

    /**
     * The first match in the map's iteration order; subclasses of type match too.
     */
    private <T extends Node> T findNode(Class<T> type) {
        Graph g = graph;
        if (g == null) return null;
        for (Node node : g.getNodes().values()) {
            if (type.isInstance(node)) return type.cast(node);
        }
        return null;
    }

    private Node findNode(String className) {
        Graph g = graph;
        if (g == null) return null;
        for (Node node : g.getNodes().values()) {
            // Exact class name only, so subclasses do not match here.
            if (node.getClass().getName().equals(className)) return node;
        }
        return null;
    }

    /** Mesh of the model as loaded (rest pose), with its materials and textures. */
    public MeshRenderData getInitialRenderData() {
        // Loaded once and cached; a failed load leaves null and is tried again next call. The
        // model is closed either way, after its render data is taken.
        if (initialRenderData == null && !modelPath.isBlank()) {
            PmxModel model = new PmxModel();
            if (model.load(modelPath, PmxModel.PoseMode.DEFAULT)) {
                PmxModelNode pmxNode = getPmxModelNode();
                // Uses the model node's world scale, or 1 without a model node.
                model.scale = pmxNode != null ? pmxNode.worldScale : 1.0f;
                initialRenderData = model.getRenderData();
            }
            model.close();
        }
        return initialRenderData;
    }

    public MeshHandle getActiveRenderMeshHandle() {
        awaitWorker();
        return renderMesh();
    }

    public PmxSkelHandle getCurrentPmxSkelHandle() {
        awaitWorker();
        return renderSkel();
    }

    private MeshHandle renderMesh() {
        RenderOutputNode render = findNode(RenderOutputNode.class);
        // Null when there is no render node or its mesh input is not a mesh handle.
        return render != null && render.inputMesh instanceof MeshHandle mesh ? mesh : null;
    }

    private PmxSkelHandle renderSkel() {
        RenderOutputNode render = findNode(RenderOutputNode.class);
        return render != null && render.inputSkel instanceof PmxSkelHandle skel ? skel : null;
    }

    /** Skinned vertices of the last frame (async: the copy the worker published): 32 bytes per vertex (pos, normal, uv). */
    public ByteBuffer getVertexBuffer() {
        long start = System.nanoTime();
        // Sync mode or nothing published yet: wait and copy now on the render thread; in async the
        // published copy is returned as is.
        if (!drawPublished || vertexBuffer == null) {
            awaitWorker();
            vertexBuffer = copyRenderOutput(vertexBuffer);
        }
        // Times the copy or the plain hand-out, for the snapshot.
        copyMs = (System.nanoTime() - start) / 1.0e6f;
        return vertexBuffer;
    }

    /** Copies the render output's skinned vertices into buffer (a new one when the size differs); null without a mesh. */
    private ByteBuffer copyRenderOutput(ByteBuffer buffer) {
        MeshHandle mesh = renderMesh();
        if (mesh == null || !mesh.isValid()) return null;
        // 32 bytes per vertex, so 10,000 vertices need 320,000 bytes.
        int size = mesh.getVertexCount() * 32;
        if (buffer == null || buffer.capacity() != size) {
            buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        }
        buffer.clear();
        DataFlowBridge.dfCopyInterleavedVertsToBuffer(mesh.getPmxPtr(), mesh.getVertsPtr(), buffer, mesh.getVertexCount());
        // Position and limit are set to the full size, so a reader sees all the bytes whatever the
        // native copy did to them.
        buffer.position(0).limit(size);
        return buffer;
    }

    /** async-gpu: the model is drawn from the GPU skinning output buffer. */
    public boolean isRenderOutputGpuBacked() {
        // Only with GPU mode running and an output buffer made; async-gpu-pending is not
        // GPU-backed.
        return ModelConfig.WORLD_PIPELINE_ASYNC_GPU.equals(executionMode) && gpuOutputVbo != 0;
    }

    public int getRenderOutputVbo() { return isRenderOutputGpuBacked() ? gpuOutputVbo : 0; }

    /** Frees the GPU skinning context (render thread); async-gpu probes again on its next frame. */
    public void releaseRenderThreadGpuResources() {
        if (gpuSkinCtx != 0L) DataFlowBridge.dfGpuSkinCtxDestroy(gpuSkinCtx);
        // gpuSkinPmx resets so the next context gets the static model data again.
        gpuSkinCtx = gpuSkinPmx = 0L;
        gpuOutputVbo = 0;
        gpuUnavailable = null;
    }

    public float[] getTrajectorySimPos() {
        TrajectorySimNode trajectory = liveNode(TrajectorySimNode.class);
        // null without a trajectory node, as in the base flow.
        return trajectory != null ? trajectory.outSimPos : null;
    }

    public StateSnapshot getRenderStateSnapshot() {
        // The label reads like "full:async-cpu:frame=42", with ":inactive" inserted when the
        // manager is inactive.
        return new StateSnapshot(pipelineFlowProfile + ":" + getPipelineExecutionMode()
                + (active ? "" : ":inactive") + ":frame=" + frameId,
                new float[] {renderTickMs, graphExecMs, copyMs, workerMs, publishMs, gpuUs},
                new int[] {submitted, published, rejected, dropped});
    }
}
