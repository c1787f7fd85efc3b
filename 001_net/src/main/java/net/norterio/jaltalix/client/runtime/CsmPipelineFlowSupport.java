/*
 * Moves motion-matching ("full") animation, pipeline-graph and layout files into place, derives a
 * non-motion-matching ("base") animation config from the full one, normalizes the body layer of
 * both animation files and seeds missing pipeline graphs. ensurePipelineArtifacts is the entry
 * point: it runs migration first, then base derivation, then body-layer normalization, and only
 * then graph seeding, so each step sees the files written by the step before. All edits go through
 * Gson trees read from and written back to disk, and I/O or parse failures are caught and logged
 * rather than thrown. Whether a file counts as motion-matching is decided by plain text searches
 * of its content, and savedGraphMatchesFlowProfile exposes the same check to callers.
 */
package net.norterio.jaltalix.client.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jaltalix.ConfigPaths;
import jaltalix.ModelConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.norterio.jaltalix.core.GraphPipelineManager;

public final class CsmPipelineFlowSupport {
    /**
     * Pretty printing matters beyond readability: the JSON motion-matching checks below search for
     * the text "source": "mm" with a space after the colon, which is the form this printer writes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * States skipped by the walk-priority sweep in normalizeSharedAnimationBodyLayer, so they keep
     * their own priorities; turn is raised separately by normalizeTurnStatePriority.
     */
    private static final Set<String> BODY_PRIORITY_EXCLUSIONS = Set.of("turn", "jump", "fall", "fall_jump");
    /**
     * Each of these states, when present, has its conditions replaced by one equality test of
     * mc.bodyState against the state's own name.
     */
    private static final Set<String> DIRECT_BODY_STATE_MATCHES = Set.of("swim", "elytra", "fly_idle", "fly_move", "jump", "fall", "fall_jump", "ladder", "ladderUp", "ladderDown", "sneak_idle", "sneak_walk", "run", "walk", "idle_battle", "riding", "sleep");
    /**
     * Used as the value list of an "in" condition for the idle and turn states; iteration order of
     * Set.of is unspecified, so the written array order may differ between runs.
     */
    private static final Set<String> IDLE_BODY_STATES = Set.of("idle", "idle_1", "idle_2", "idle_3");
    /**
     * Lower bound for the body layer crossfadeTime, and the fixed fade written to turn and to
     * jump's fade-out.
     */
    private static final float BODY_MOTION_TRANSITION_SECONDS = 0.25f;

    private CsmPipelineFlowSupport() {
    }

    /**
     * Only fills in missing full-variant files; an existing full animation or graph is never
     * overwritten because migrateLegacyMotionMatchingArtifact returns at once when its target
     * exists.
     */
    public static void migrateLegacyMotionMatchingArtifacts(Path root, Path devDir) {
        Path fullAnimation = ConfigPaths.getAnimationPath(root, "full");
        Path fullGraph = ConfigPaths.getPipelineGraphPath(root, "full");
        Path fullLayout = ConfigPaths.getPipelineLayoutPath(root, "full");
        // Candidates are tried in the order base, custom, legacy, dev, and each must look like
        // motion-matching content; a base file that qualifies is renamed to full rather than
        // copied, leaving base free to be regenerated.
        boolean migratedAnimation = migrateLegacyMotionMatchingArtifact(ConfigPaths.getAnimationPath(root, "base"), fullAnimation, true, ConfigPaths.getDevAnimationPath(), root.resolve("jaltalix").resolve("animation_mm.json"), ConfigPaths.findLegacyAnimation(root, "base"));
        boolean migratedGraph = migrateLegacyMotionMatchingArtifact(ConfigPaths.getPipelineGraphPath(root, "base"), fullGraph, true, ConfigPaths.getDevPipelineGraphPath(devDir), root.resolve("jaltalix").resolve("pipeline_mm.graph"), ConfigPaths.findLegacyPipelineGraph(root, "base"));
        // The layout is migrated only together with a graph, and with no content check, since any
        // existing layout candidate is accepted.
        if (migratedGraph) {
            Path devLayout = ConfigPaths.getDevPipelineLayoutPath(devDir);
            Path customLayout = root.resolve("jaltalix").resolve("pipeline_layout_mm.json");
            migrateLegacyMotionMatchingArtifact(ConfigPaths.getPipelineLayoutPath(root, "base"), fullLayout, false, devLayout, customLayout, ConfigPaths.findLegacyPipelineLayout(root, "base"));
        }
        // No legacy animation_full.json: seed the jar's default, from which animation.json is derived below.
        ConfigPaths.resolveAnimation(root, "full");
        // The base config is derived only when a full animation exists, either just migrated or
        // seeded by resolveAnimation.
        if (migratedAnimation || Files.exists(fullAnimation)) {
            ensureDefaultNoMotionMatchingAnimationConfig(root);
        }
    }

    /**
     * Null root or config makes the whole call a no-op; a blank pipeline name still allows
     * animation migration and normalization but skips graph seeding.
     */
    public static void ensurePipelineArtifacts(String pipelineName, ModelConfig config, Path root, Path devDir) {
        if (root == null || config == null) {
            return;
        }
        migrateLegacyMotionMatchingArtifacts(root, devDir);
        // Runs again even if migration already ran it, so the base config is rederived from the
        // current full file on every call where the full file exists.
        ensureDefaultNoMotionMatchingAnimationConfig(root);
        // Normalization of both variants happens after base derivation so the freshly written base
        // file also gets the walk-level priorities and conditions.
        normalizeSharedAnimationBodyLayer(root, "base");
        normalizeSharedAnimationBodyLayer(root, "full");
        if (pipelineName == null || pipelineName.isBlank()) {
            return;
        }
        seedPipelineGraphIfMissing(ConfigPaths.getPipelineGraphPath(root, "base"), pipelineName, config, false);
        seedPipelineGraphIfMissing(ConfigPaths.getPipelineGraphPath(root, "full"), pipelineName, config, true);
    }

    /**
     * Returns true only when a file was actually moved or copied; a missing parent directory of
     * the target is created first.
     */
    private static boolean migrateLegacyMotionMatchingArtifact(Path basePath, Path targetPath, boolean requireMotionMatching, Path devPath, Path customPath, Path legacyPath) {
        if (targetPath == null || Files.exists(targetPath)) {
            return false;
        }
        Path found = firstMatching(requireMotionMatching, basePath, customPath, legacyPath, devPath);
        if (found == null) {
            return false;
        }
        try {
            Files.createDirectories(targetPath.getParent());
            // Paths are compared after absolute normalization so that, for example, root/./x and
            // root/x count as the same base file and trigger a rename.
            if (basePath != null && found.toAbsolutePath().normalize().equals(basePath.toAbsolutePath().normalize())) {
                Files.move(found, targetPath);
                System.out.println("[JaltaLix] Renamed legacy motion-matching artifact to: " + targetPath);
            } else {
                Files.copy(found, targetPath);
                System.out.println("[JaltaLix] Seeded motion-matching artifact: " + targetPath);
            }
            return true;
        }
        catch (IOException e) {
            System.err.println("[JaltaLix] Failed to migrate motion-matching artifact to " + targetPath + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the base animation from the existing base file, or from a deep copy of the full one
     * when base is absent, and rewrites base on every successful pass. It returns silently if
     * either file lacks a layers array, a body layer or a states object; parse failures and
     * non-object JSON are caught by the broad catch and logged.
     */
    private static void ensureDefaultNoMotionMatchingAnimationConfig(Path root) {
        Path baseAnimation = ConfigPaths.getAnimationPath(root, "base");
        Path fullAnimation = ConfigPaths.getAnimationPath(root, "full");
        try {
            if (!Files.exists(fullAnimation)) {
                return;
            }
            JsonObject fullJson = JsonParser.parseString(Files.readString(fullAnimation)).getAsJsonObject();
            JsonObject baseJson = Files.exists(baseAnimation) ? JsonParser.parseString(Files.readString(baseAnimation)).getAsJsonObject() : fullJson.deepCopy();
            JsonArray baseLayers = baseJson.getAsJsonArray("layers");
            JsonArray fullLayers = fullJson.getAsJsonArray("layers");
            if (baseLayers == null || fullLayers == null) {
                return;
            }
            JsonObject baseBody = CsmPipelineFlowSupport.findLayer(baseLayers, "body");
            JsonObject fullBody = CsmPipelineFlowSupport.findLayer(fullLayers, "body");
            if (baseBody == null || fullBody == null) {
                return;
            }
            // The base body layer is switched to forward-kinematics playback as its default source
            // regardless of its previous value.
            baseBody.addProperty("defaultSource", "fk");
            JsonObject baseStates = baseBody.getAsJsonObject("states");
            JsonObject fullStates = fullBody.getAsJsonObject("states");
            if (baseStates == null || fullStates == null) {
                return;
            }
            // Each call maps a body state to a VMD clip; passing null for loop, as for jump,
            // leaves any existing loop flag untouched.
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "sneak_walk", "sneaking_LO.vmd", true);
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "sneak_idle", "squat_LO.vmd", true);
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "run", "run.vmd", true);
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "walk", "walk.vmd", true);
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "turn", "stand.vmd", true);
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "jump", "jump.vmd", null);
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "fall_jump", "fall.vmd", true);
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "fall", "fall.vmd", true);
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "fly_idle", "fly.vmd", true);
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "fly_move", "flying.vmd", true);
            CsmPipelineFlowSupport.ensureBodyStateFk(baseStates, fullStates, "elytra", "fly.vmd", true);
            CsmPipelineFlowSupport.ensureBodyStatePriority(baseStates, "sneak_walk", 20);
            CsmPipelineFlowSupport.ensureBodyStatePriority(baseStates, "sneak_idle", 20);
            // Turn priority is computed after sneak priorities are set, and conditions and
            // transitions are normalized last, just before the base file is written.
            CsmPipelineFlowSupport.normalizeTurnStatePriority(baseStates);
            CsmPipelineFlowSupport.normalizeBodyStateConditions(baseStates);
            CsmPipelineFlowSupport.normalizeBodyLayerStateTransitions(baseBody, baseStates);
            Files.createDirectories(baseAnimation.getParent());
            Files.writeString(baseAnimation, GSON.toJson(baseJson));
            System.out.println("[JaltaLix] Seeded no-motion-matching animation config: " + baseAnimation);
        }
        catch (Exception e) {
            System.err.println("[JaltaLix] Failed to seed no-motion-matching animation config: " + e.getMessage());
        }
    }

    /**
     * Returns the first object element whose "name" primitive equals layerName; non-object
     * elements and non-string names are skipped, and null means no such layer.
     */
    private static JsonObject findLayer(JsonArray layers, String layerName) {
        for (JsonElement element : layers) {
            JsonObject layer;
            if (!element.isJsonObject()) continue;
            if (layerName.equals(CsmPipelineFlowSupport.getString(layer = element.getAsJsonObject(), "name"))) {
                return layer;
            }
        }
        return null;
    }

    /**
     * source is read before the null check, so for a newly added state it is "" and the state is
     * always set to fk, even when it was copied from a full state with another source. Existing
     * states are rewritten only if their source is empty or "mm"; any other explicit source is
     * kept as is.
     */
    private static void ensureBodyStateFk(JsonObject baseStates, JsonObject fullStates, String name, String vmd, Boolean loop) {
        JsonObject fullState;
        JsonObject state = baseStates.getAsJsonObject(name);
        String source = CsmPipelineFlowSupport.getString(state, "source");
        if (state == null) {
            state = (fullState = fullStates.getAsJsonObject(name)) != null ? fullState.deepCopy() : new JsonObject();
            baseStates.add(name, state);
        }
        if (!source.isEmpty() && !"mm".equals(source)) {
            return;
        }
        state.addProperty("source", "fk");
        state.addProperty("vmd", vmd);
        if (loop != null) {
            state.addProperty("loop", loop);
        }
    }

    /**
     * Missing states are not created; only an existing state object receives the priority.
     */
    private static void ensureBodyStatePriority(JsonObject states, String name, int priority) {
        JsonObject state = states.getAsJsonObject(name);
        if (state == null) {
            return;
        }
        state.addProperty("priority", Integer.valueOf(priority));
    }

    /**
     * Sets every body state except those in BODY_PRIORITY_EXCLUSIONS to the walk priority,
     * defaulting to 20 when walk has none, then fixes turn priority, conditions and transitions,
     * and rewrites the file. For example, walk 30 and idle 10 gives idle 30, and turn then becomes
     * at least 31.
     */
    private static void normalizeSharedAnimationBodyLayer(Path root, String variant) {
        Path animationPath = ConfigPaths.getAnimationPath(root, variant);
        if (animationPath == null || !Files.exists(animationPath)) {
            return;
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(animationPath)).getAsJsonObject();
            JsonObject body = CsmPipelineFlowSupport.findLayer(json.getAsJsonArray("layers"), "body");
            if (body == null) {
                return;
            }
            JsonObject states = body.getAsJsonObject("states");
            if (states == null) {
                return;
            }
            int walkPriority = CsmPipelineFlowSupport.readBodyStatePriority(states, "walk", 20);
            for (String stateName : states.keySet()) {
                if (BODY_PRIORITY_EXCLUSIONS.contains(stateName)) continue;
                CsmPipelineFlowSupport.ensureBodyStatePriority(states, stateName, walkPriority);
            }
            CsmPipelineFlowSupport.normalizeTurnStatePriority(states);
            CsmPipelineFlowSupport.normalizeBodyStateConditions(states);
            CsmPipelineFlowSupport.normalizeBodyLayerStateTransitions(body, states);
            Files.writeString(animationPath, GSON.toJson(json));
        }
        catch (Exception e) {
            System.err.println("[JaltaLix] Failed to normalize body layer config for " + animationPath + ": " + e.getMessage());
        }
    }

    /**
     * crossfadeTime is raised to at least the floor but never lowered: absent or 0.1 becomes 0.25,
     * while 0.4 stays 0.4.
     */
    private static void normalizeBodyLayerStateTransitions(JsonObject layer, JsonObject states) {
        if (layer != null) {
            layer.addProperty("crossfadeTime", Math.max(CsmPipelineFlowSupport.readFloat(layer, "crossfadeTime", BODY_MOTION_TRANSITION_SECONDS), BODY_MOTION_TRANSITION_SECONDS));
        }
        if (states == null) {
            return;
        }
        for (String stateName : states.keySet()) {
            JsonObject state = states.getAsJsonObject(stateName);
            // instantSwitch is forced off only where the key already exists; states without it are
            // not given one.
            if (state == null || !state.has("instantSwitch")) continue;
            state.addProperty("instantSwitch", false);
        }
        JsonObject turnState = states.getAsJsonObject("turn");
        if (turnState != null) {
            // Unlike the layer crossfade, turn's fades are set to exactly 0.25, replacing both
            // larger and smaller values.
            turnState.addProperty("crossfadeIn", BODY_MOTION_TRANSITION_SECONDS);
            turnState.addProperty("crossfadeOut", BODY_MOTION_TRANSITION_SECONDS);
        }
        JsonObject jumpState = states.getAsJsonObject("jump");
        if (jumpState != null) {
            jumpState.addProperty("crossfadeOut", BODY_MOTION_TRANSITION_SECONDS);
        }
    }

    /**
     * Existing condition arrays are replaced wholesale, not merged, for every state handled here.
     */
    private static void normalizeBodyStateConditions(JsonObject states) {
        if (states == null) {
            return;
        }
        for (String stateName : DIRECT_BODY_STATE_MATCHES) {
            JsonObject state = states.getAsJsonObject(stateName);
            if (state == null) continue;
            state.add("conditions", CsmPipelineFlowSupport.singleBodyStateCondition(stateName));
        }
        JsonObject idleState = states.getAsJsonObject("idle");
        if (idleState != null) {
            idleState.add("conditions", CsmPipelineFlowSupport.bodyStateInConditions(IDLE_BODY_STATES));
        }
        JsonObject turnState = states.getAsJsonObject("turn");
        if (turnState != null) {
            // Turn fires only from an idle body state while mc.yawSpeed exceeds 15, so turning
            // while moving is left to the movement states.
            JsonArray conditions = CsmPipelineFlowSupport.bodyStateInConditions(IDLE_BODY_STATES);
            conditions.add(CsmPipelineFlowSupport.bodyParamCondition("mc.yawSpeed", ">", 15));
            turnState.add("conditions", conditions);
        }
    }

    /**
     * Keeps turn strictly above walk and all idle variants. Missing idle priorities fall back to
     * walk's, and turn's own value is only raised. For example, walk 20, idle_2 25 and turn 10
     * gives a minimum of 26, so turn becomes 26.
     */
    private static void normalizeTurnStatePriority(JsonObject states) {
        if (states == null) {
            return;
        }
        int walkPriority = CsmPipelineFlowSupport.readBodyStatePriority(states, "walk", 20);
        int maxIdlePriority = Math.max(readBodyStatePriority(states, "idle", walkPriority), Math.max(CsmPipelineFlowSupport.readBodyStatePriority(states, "idle_1", walkPriority), Math.max(CsmPipelineFlowSupport.readBodyStatePriority(states, "idle_2", walkPriority), CsmPipelineFlowSupport.readBodyStatePriority(states, "idle_3", walkPriority))));
        int minTurnPriority = Math.max(walkPriority, maxIdlePriority) + 1;
        CsmPipelineFlowSupport.ensureBodyStatePriority(states, "turn", Math.max(CsmPipelineFlowSupport.readBodyStatePriority(states, "turn", 0), minTurnPriority));
    }

    /**
     * Returns a one-element array holding an equality condition on mc.bodyState.
     */
    private static JsonArray singleBodyStateCondition(String state) {
        JsonArray conditions = new JsonArray();
        conditions.add(CsmPipelineFlowSupport.bodyParamCondition("mc.bodyState", "==", state));
        return conditions;
    }

    /**
     * Returns a one-element array holding an "in" condition whose value is a JSON array of the
     * given states.
     */
    private static JsonArray bodyStateInConditions(Set<String> states) {
        JsonArray conditions = new JsonArray();
        JsonObject condition = new JsonObject();
        condition.addProperty("param", "mc.bodyState");
        condition.addProperty("op", "in");
        JsonArray values = new JsonArray();
        for (String state : states) {
            values.add(state);
        }
        condition.add("value", values);
        conditions.add(condition);
        return conditions;
    }

    /**
     * Numbers and booleans keep their JSON types; anything else, including null, is written as its
     * String.valueOf text.
     */
    private static JsonObject bodyParamCondition(String param, String op, Object value) {
        JsonObject condition = new JsonObject();
        condition.addProperty("param", param);
        condition.addProperty("op", op);
        if (value instanceof Number) {
            Number number = (Number)value;
            condition.addProperty("value", number);
        } else if (value instanceof Boolean) {
            Boolean flag = (Boolean)value;
            condition.addProperty("value", flag);
        } else {
            condition.addProperty("value", String.valueOf(value));
        }
        return condition;
    }

    /**
     * Falls back when the state or its priority is missing, or when the value cannot be read as an
     * int, such as the string "high".
     */
    private static int readBodyStatePriority(JsonObject states, String name, int fallback) {
        JsonObject state = states.getAsJsonObject(name);
        if (state == null || !state.has("priority")) {
            return fallback;
        }
        try {
            return state.get("priority").getAsInt();
        }
        catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback pattern as readBodyStatePriority, for float fields on any object.
     */
    private static float readFloat(JsonObject json, String key, float fallback) {
        if (json == null || !json.has(key)) {
            return fallback;
        }
        try {
            return json.get(key).getAsFloat();
        }
        catch (Exception ignored) {
            return fallback;
        }
    }

    private static void seedPipelineGraphIfMissing(Path graphPath, String pipelineName, ModelConfig config, boolean fullFlow) {
        if (graphPath == null) {
            return;
        }
        // Only the base graph is ever rebuilt over an existing file, and only when it still
        // contains motion-matching nodes or the legacy BasicVmdStateMachineNode; an existing full
        // graph is always left alone.
        boolean upgradeLegacyFastFlow = !fullFlow && Files.exists(graphPath) && (CsmPipelineFlowSupport.pathLooksLikeMotionMatching(graphPath) || CsmPipelineFlowSupport.pathUsesLegacyBasicAnimStateMachine(graphPath));
        if (Files.exists(graphPath) && !upgradeLegacyFastFlow) {
            return;
        }
        // try-with-resources closes the manager even if building or saving throws, and that
        // exception is then logged by the catch below.
        try (GraphPipelineManager manager = new GraphPipelineManager()) {
            Files.createDirectories(graphPath.getParent());
            if (fullFlow) {
                // The full flow needs the MMDB3 database path resolved from the game directory,
                // while the base flow is built from the model scale alone.
                manager.buildBasicMovementPipeline(pipelineName, ModelConfig.resolveMmdb3File(CsmClientEnvironment.gameDir(), config).toString(), config.scale);
            } else {
                manager.buildBasicMovementNoMmPipeline(pipelineName, config.scale);
            }
            manager.saveGraphToFile(graphPath.toString());
            System.out.println("[JaltaLix] " + (upgradeLegacyFastFlow ? "Rebuilt" : "Seeded") + " pipeline graph: " + graphPath);
        }
        catch (Exception e) {
            System.err.println("[JaltaLix] Failed to seed pipeline graph " + graphPath + ": " + e.getMessage());
        }
    }

    /**
     * Returns the first candidate that exists, without any content check.
     */
    private static Path firstExisting(Path ... candidates) {
        return CsmPipelineFlowSupport.firstMatching(false, candidates);
    }

    /**
     * Candidates are checked in argument order and null entries are skipped; with
     * requireMotionMatching set, an existing file must also pass pathLooksLikeMotionMatching.
     * Returns null when nothing qualifies.
     */
    private static Path firstMatching(boolean requireMotionMatching, Path ... candidates) {
        for (Path candidate : candidates) {
            Path path = candidate;
            if (path == null || !Files.exists(path) || requireMotionMatching && !CsmPipelineFlowSupport.pathLooksLikeMotionMatching(path) || !Files.exists(path)) continue;
            return path;
        }
        return null;
    }

    /**
     * The file type is chosen by its lower-cased extension: .graph files are checked for
     * motion-matching node class names, .json files for an "mm" source, and any other extension or
     * a read failure yields false.
     */
    private static boolean pathLooksLikeMotionMatching(Path path) {
        try {
            String content = Files.readString(path);
            String fileName = path.getFileName() != null ? path.getFileName().toString().toLowerCase() : "";
            if (fileName.endsWith(".graph")) {
                return content.contains("com.zalbetro.ngengine.nodes.mm.MM3RuntimeNode") || content.contains("com.zalbetro.ngengine.nodes.mm.Mm3FeatureSchemaNode") || content.contains("com.zalbetro.ngengine.nodes.mm.Mm3ToHumanoidNode") || content.contains("com.zalbetro.ngengine.nodes.mm.TrajectorySimNode");
            }
            if (!fileName.endsWith(".json")) {
                return false;
            }
            return content.contains("\"defaultSource\": \"mm\"") || content.contains("\"source\": \"mm\"");
        }
        catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Same JSON text check as in pathLooksLikeMotionMatching, but applied whatever the file
     * extension.
     */
    private static boolean animationConfigUsesMotionMatching(Path path) {
        try {
            String content = Files.readString(path);
            return content.contains("\"defaultSource\": \"mm\"") || content.contains("\"source\": \"mm\"");
        }
        catch (IOException ignored) {
            return false;
        }
    }

    /**
     * A missing file never matches. The "full" profile requires motion-matching content; any other
     * normalized profile requires neither motion-matching nodes nor the legacy state-machine node.
     */
    public static boolean savedGraphMatchesFlowProfile(Path path, String flowProfile) {
        if (path == null || !Files.exists(path)) {
            return false;
        }
        String flow = ModelConfig.normalizePipelineFlow(flowProfile);
        boolean pathLooksLikeMotionMatching = CsmPipelineFlowSupport.pathLooksLikeMotionMatching(path);
        boolean pathUsesLegacyBasicAnimStateMachine = CsmPipelineFlowSupport.pathUsesLegacyBasicAnimStateMachine(path);
        if ("full".equals(flow)) {
            return pathLooksLikeMotionMatching;
        }
        return !pathLooksLikeMotionMatching && !pathUsesLegacyBasicAnimStateMachine;
    }

    /**
     * A plain substring search for the legacy node class name; an unreadable file counts as not
     * using it.
     */
    private static boolean pathUsesLegacyBasicAnimStateMachine(Path path) {
        try {
            String content = Files.readString(path);
            return content.contains("net.norterio.jaltalix.core.nodes.BasicVmdStateMachineNode");
        }
        catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns "" for a null object, a missing key, or a non-primitive value such as an object,
     * array or JSON null; numeric primitives come back as their text.
     */
    private static String getString(JsonObject json, String key) {
        if (json == null || !json.has(key)) {
            return "";
        }
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }
}
