package net.norterio.jaltalix.core.nodes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Param;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@NodeInfo(name = "Anim State Machine", category = "Animation")
public class AnimStateMachineNode extends Node {

    // ---- 配置参数（兼容旧模式）----
    @Param("VMD Base Dir") public String vmdBaseDir = "";
    @Param("Body VMD Map")  public String bodyVmdMap = "";
    @Param("Action VMD Map") public String actionVmdMap = "";
    @Param("State Blend Weights") public String stateBlendWeights = "";
    @Param("Spear VMD Map")  public String spearVmdMap = "";

    // ---- 核心数据结构 ----

    /** 层配置（从 JSON 或编辑器加载） */
    public static class LayerConfig {
        public String name;
        public String stateInput;       // 如 "BodyState", "RightActionState", "LeftActionState", 或自定义名称
        public String blendMode;        // 默认 "crossfade"
        public boolean[] boneMask;
        public float crossfadeTime;     // 层级别默认过渡时间（秒）
        public float transitionDebounce; // 条件切换防抖时间（秒）
        public String defaultSource;    // 如 "none", "mm"
        public boolean autoReturn;      // 动作层：是否自动返回
        public String enterVmd;         // autoReturn 层：特殊的 enter/exit VMD
        public String exitVmd;
        public Map<String, StateEntry> states = new LinkedHashMap<>();
    }

    /** 播放完成后的联动配置 */
    public static class PostFinishConfig {
        public Condition condition;
        public String stateIfTrue;
        public String stateIfFalse;
        public float crossfadeTime = -1;
        public Map<String, Object> contextWrites;
    }

    /** 随机待机子条目 */
    public static class RandomSubEntry {
        public String name;
        public String source;
        public String vmd;
        public boolean loop;
        public float weight;
        public float blendWeight;

        public RandomSubEntry(String name, String source, String vmd,
                              boolean loop, float weight) {
            this(name, source, vmd, loop, weight, 1.0f);
        }

        public RandomSubEntry(String name, String source, String vmd,
                              boolean loop, float weight, float blendWeight) {
            this.name = name;
            this.source = source;
            this.vmd = vmd;
            this.loop = loop;
            this.weight = weight;
            this.blendWeight = clamp01(blendWeight);
        }
    }

    /** 状态切换条件 */
    public static class Condition {
        public String param;
        public String op;
        public Object value;    // 条件值，可能是 List

        public Condition(String param, String op, Object value) {
            this.param = param; this.op = op; this.value = value;
        }

        @Override
        public String toString() {
            return param + " " + op + " " + McStateDetectorNode.describeConditionValue(param, value);
        }
    }

    /** 解析后的配置 */
    public static class AnimConfig {
        public String vmdBaseDir = "";
        public Map<String, boolean[]> boneMasks = new LinkedHashMap<>();
        public List<LayerConfig> layers = new ArrayList<>();
        public JsonObject editorGraph = null;
    }
    private transient String loadedConfigPath;

    // ---- 运行时状态 ----
    private transient List<LayerState> layerStates;
    private transient AnimConfig animConfig;

    // 用于检测 input_node 是否变化
    private transient long lastInputBonesPtr;
    private transient long lastInputHumanoidPtr;
    private transient String lastStateBlendWeightsStr;
    private transient String lastSpearVmdMapStr;

    // ---- 配置解析 ----
    static AnimConfig parseConfig(String json) {
        AnimConfig config = new AnimConfig();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

        if (root.has("vmdBaseDir")) {
            config.vmdBaseDir = root.get("vmdBaseDir").getAsString();
        }

        if (root.has("editorGraph") && root.get("editorGraph").isJsonObject()) {
            config.editorGraph = root.getAsJsonObject("editorGraph").deepCopy();
        }

        if (root.has("boneMasks")) {
            JsonObject bm = root.getAsJsonObject("boneMasks");
            for (var entry : bm.entrySet()) {
                String key = entry.getKey();
                JsonElement val = entry.getValue();
                if (val.isJsonPrimitive() && "all".equals(val.getAsString())) {
                    boolean[] all = new boolean[56];
                    Arrays.fill(all, true);
                    config.boneMasks.put(key, all);
                } else if (val.isJsonArray()) {
                    boolean[] mask = new boolean[56];
                    for (JsonElement idx : val.getAsJsonArray()) {
                        int i = idx.getAsInt();
                        if (i >= 0 && i < 56) mask[i] = true;
                    }
                    config.boneMasks.put(key, mask);
                }
            }
        }

        if (root.has("layers")) {
            for (JsonElement le : root.getAsJsonArray("layers")) {
                JsonObject lo = le.getAsJsonObject();
                LayerConfig lc = new LayerConfig();
                lc.name = lo.has("name") ? lo.get("name").getAsString() : "unnamed";
                lc.stateInput = lo.has("stateInput") ? lo.get("stateInput").getAsString() : "BodyState";
                lc.blendMode = lo.has("blendMode") ? lo.get("blendMode").getAsString() : "crossfade";
                lc.crossfadeTime = lo.has("crossfadeTime") ? lo.get("crossfadeTime").getAsFloat() : 0.3f;
                lc.transitionDebounce = lo.has("transitionDebounce") ? lo.get("transitionDebounce").getAsFloat() : 0.0f;
                lc.defaultSource = lo.has("defaultSource") ? lo.get("defaultSource").getAsString() : "mm";
                lc.autoReturn = lo.has("autoReturn") && lo.get("autoReturn").getAsBoolean();
                lc.enterVmd = lo.has("enterVmd") ? lo.get("enterVmd").getAsString() : null;
                lc.exitVmd = lo.has("exitVmd") ? lo.get("exitVmd").getAsString() : null;

                if (lo.has("boneMask")) {
                    String maskKey = lo.get("boneMask").getAsString();
                    lc.boneMask = config.boneMasks.get(maskKey);
                    if (lc.boneMask == null && ("all".equals(maskKey) || "full_body".equals(maskKey))) {
                        lc.boneMask = new boolean[56];
                        Arrays.fill(lc.boneMask, true);
                    }
                }
                if (lc.boneMask == null) {
                    lc.boneMask = new boolean[56];
                    Arrays.fill(lc.boneMask, true);
                }

                if (lo.has("states")) {
                    JsonObject states = lo.getAsJsonObject("states");
                    for (var sEntry : states.entrySet()) {
                        String sName = sEntry.getKey();
                        JsonObject sObj = sEntry.getValue().getAsJsonObject();
                        String source = sObj.has("source") ? sObj.get("source").getAsString() : "fk";
                        String vmd = sObj.has("vmd") ? sObj.get("vmd").getAsString() : null;
                        boolean loop = sObj.has("loop") && sObj.get("loop").getAsBoolean();
                        StateEntry se = new StateEntry(source, vmd, loop);
                        if (sObj.has("priority")) se.priority = sObj.get("priority").getAsInt();
                        if (sObj.has("instantSwitch")) se.instantSwitch = sObj.get("instantSwitch").getAsBoolean();
                        if (sObj.has("crossfadeIn")) se.crossfadeIn = sObj.get("crossfadeIn").getAsFloat();
                        if (sObj.has("crossfadeOut")) se.crossfadeOut = sObj.get("crossfadeOut").getAsFloat();
                        if (sObj.has("blendWeight")) se.blendWeight = clamp01(sObj.get("blendWeight").getAsFloat());
                        if (sObj.has("exprVmd")) se.exprVmd = sObj.get("exprVmd").getAsString();
                        if (sObj.has("exprLoop")) se.exprLoop = sObj.get("exprLoop").getAsBoolean();
                        if (sObj.has("exprBlendMode")) se.exprBlendMode = normalizeExprBlendMode(sObj.get("exprBlendMode").getAsString());
                        if (sObj.has("conditions")) {
                            se.conditions = new ArrayList<>();
                            JsonArray conds = sObj.getAsJsonArray("conditions");
                            for (JsonElement ce : conds) {
                                JsonObject co = ce.getAsJsonObject();
                                String condParam = co.get("param").getAsString();
                                String op = co.has("op") ? co.get("op").getAsString() : "==";
                                Object val = parseConditionValue(condParam, co.get("value"));
                                se.conditions.add(new Condition(condParam, op, val));
                            }
                        }
                        se.conditionMode = sObj.has("conditionMode")
                                ? normalizeConditionMode(sObj.get("conditionMode").getAsString()) : "and";
                        // 随机待机子条目
                        if (sObj.has("entries")) {
                            se.randomEntries = new ArrayList<>();
                            JsonArray entries = sObj.getAsJsonArray("entries");
                            for (JsonElement ee : entries) {
                                JsonObject eo = ee.getAsJsonObject();
                                String eName = eo.has("name") ? eo.get("name").getAsString() : "";
                                String eSource = eo.has("source") ? eo.get("source").getAsString() : "mm";
                                String eVmd = eo.has("vmd") ? eo.get("vmd").getAsString() : null;
                                boolean eLoop = eo.has("loop") && eo.get("loop").getAsBoolean();
                                float eWeight = eo.has("weight") ? eo.get("weight").getAsFloat() : 1.0f;
                                float eBlendWeight = eo.has("blendWeight") ? clamp01(eo.get("blendWeight").getAsFloat()) : 1.0f;
                                se.randomEntries.add(new RandomSubEntry(eName, eSource, eVmd, eLoop, eWeight, eBlendWeight));
                            }
                            se.noRepeat = !sObj.has("noRepeat") || sObj.get("noRepeat").getAsBoolean();
                            se.switchInterval = sObj.has("switchInterval") ? sObj.get("switchInterval").getAsFloat() : -1f;
                        }
                        if (sObj.has("postFinish")) {
                            JsonObject pf = sObj.getAsJsonObject("postFinish");
                            PostFinishConfig pfc = new PostFinishConfig();
                            if (pf.has("condition") && pf.get("condition").isJsonObject()) {
                                JsonObject cond = pf.getAsJsonObject("condition");
                                String condParam = cond.get("param").getAsString();
                                String op = cond.has("op") ? cond.get("op").getAsString() : ">";
                                Object val = parseConditionValue(condParam, cond.get("value"));
                                pfc.condition = new Condition(condParam, op, val);
                            }
                            pfc.stateIfTrue = getStringOrNull(pf, "stateIfTrue");
                            pfc.stateIfFalse = getStringOrNull(pf, "stateIfFalse");
                            if (pf.has("crossfadeTime")) pfc.crossfadeTime = pf.get("crossfadeTime").getAsFloat();
                            if (pf.has("contextWrites") && pf.get("contextWrites").isJsonObject()) {
                                pfc.contextWrites = new LinkedHashMap<>();
                                for (var ce : pf.getAsJsonObject("contextWrites").entrySet()) {
                                    pfc.contextWrites.put(ce.getKey(), parseConditionValue(ce.getKey(), ce.getValue()));
                                }
                            }
                            se.postFinish = pfc;
                        }
                        lc.states.put(sName, se);
                    }
                }

                config.layers.add(lc);
            }
        }

        return config;
    }

    private static StateEntry copyStateEntry(StateEntry src) {
        StateEntry dst = new StateEntry(src.source, src.vmd, src.loop);
        dst.priority = src.priority;
        dst.instantSwitch = src.instantSwitch;
        dst.blendWeight = src.blendWeight;
        dst.crossfadeIn = src.crossfadeIn;
        dst.crossfadeOut = src.crossfadeOut;
        dst.conditionMode = normalizeConditionMode(src.conditionMode);
        dst.exprVmd = src.exprVmd;
        dst.exprLoop = src.exprLoop;
        dst.exprBlendMode = src.exprBlendMode;
        dst.noRepeat = src.noRepeat;
        dst.switchInterval = src.switchInterval;

        if (src.conditions != null) {
            dst.conditions = new ArrayList<>();
            for (Condition cond : src.conditions) {
                dst.conditions.add(copyCondition(cond));
            }
        }

        if (src.randomEntries != null) {
            dst.randomEntries = new ArrayList<>();
            for (RandomSubEntry re : src.randomEntries) {
                dst.randomEntries.add(new RandomSubEntry(re.name, re.source, re.vmd, re.loop, re.weight, re.blendWeight));
            }
        }

        if (src.postFinish != null) {
            PostFinishConfig pfc = new PostFinishConfig();
            pfc.stateIfTrue = src.postFinish.stateIfTrue;
            pfc.stateIfFalse = src.postFinish.stateIfFalse;
            pfc.crossfadeTime = src.postFinish.crossfadeTime;
            if (src.postFinish.condition != null) {
                pfc.condition = copyCondition(src.postFinish.condition);
            }
            if (src.postFinish.contextWrites != null) {
                pfc.contextWrites = new LinkedHashMap<>(src.postFinish.contextWrites);
            }
            dst.postFinish = pfc;
        }

        return dst;
    }

    private static Condition copyCondition(Condition src) {
        Object value = src.value;
        if (value instanceof List<?> listValue) {
            value = new ArrayList<>(listValue);
        }
        return new Condition(src.param, src.op, value);
    }

    // ---- 应用配置（销毁旧层并重建层状态） ----
    private void applyConfig(AnimConfig config) {
        destroyAllLayers();
        ensureRuntimePlaybackStates(config);
        this.animConfig = config;

        if (!config.vmdBaseDir.isEmpty()) {
            this.vmdBaseDir = config.vmdBaseDir;
        }

        layerStates = new ArrayList<>();
        for (LayerConfig lc : config.layers) {
            LayerState ls = new LayerState();
            ls.config = lc;
            ls.currentState = null;
            ls.currentSource = lc.defaultSource;
            ls.prevSource = lc.defaultSource;
            ls.blendTimer = 0;
            ls.inTransition = false;
            ls.active = !"none".equals(lc.defaultSource);
            ls.fadingOut = false;
            ls.vmdPtr = 0;
            ls.motionCtxPtr = 0;
            ls.loadedVmdPath = null;
            ls.totalFrames = 0;
            ls.singleFramePoseHold = false;
            ls.finished = false;
            ls.currentLoop = true;
            ls.currentBlendWeight = 1.0f;
            ls.prevBlendWeight = 1.0f;
            ls.bonesPtr = 0;
            ls.prevBonesPtr = 0;
            ls.humanoidBufPtr = 0;
            ls.prevHumanoidBufPtr = 0;
            ls.effectiveCrossfadeTime = lc.crossfadeTime;
            ls.sampledMorphs = List.of();
            ls.sampledMorphFrame = 0.0f;
            ls.prevSampledStateName = null;
            ls.prevSampledVmdPath = null;
            ls.prevSampledLoop = true;
            ls.prevSampledPriority = 0;
            ls.prevSampledMorphs = List.of();
            ls.prevSampledMorphFrame = 0.0f;
            layerStates.add(ls);
        }
        lastInputBonesPtr = 0;
        lastInputHumanoidPtr = 0;
    }

    public void applyConfigFromEditor(AnimConfig config, String configPath) {
        applyConfig(config);
        this.loadedConfigPath = configPath;
    }

    private void buildConfigFromLegacyParams() {
        AnimConfig config = new AnimConfig();
        config.vmdBaseDir = this.vmdBaseDir;

        Map<String, Float> blendWeights = parseWeightMap(stateBlendWeights);
        lastStateBlendWeightsStr = stateBlendWeights;
        Map<String, String> spearVmds = parseSpearVmdMap(spearVmdMap);
        lastSpearVmdMapStr = spearVmdMap;

        boolean[] fullBody = new boolean[56];
        Arrays.fill(fullBody, true);
        config.boneMasks.put("full_body", fullBody);

        boolean[] upperBody = new boolean[56];
        for (int i : new int[]{2,3,4,5,6,7,8,9,10,11,12,21,22}) upperBody[i] = true;
        for (int i = 23; i < 56; i++) upperBody[i] = true;
        config.boneMasks.put("upper_body", upperBody);

        boolean[] leftArm = new boolean[56];
        for (int i : new int[]{7,8,9,21,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40})
            leftArm[i] = true;
        config.boneMasks.put("left_arm", leftArm);

        boolean[] rightArm = new boolean[56];
        for (int i : new int[]{10,11,12,22,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55})
            rightArm[i] = true;
        config.boneMasks.put("right_arm", rightArm);

        if (bodyVmdMap != null && !bodyVmdMap.isEmpty()) {
            LayerConfig body = new LayerConfig();
            body.name = "body"; body.stateInput = "BodyState";
            body.blendMode = "crossfade"; body.boneMask = fullBody;
            body.crossfadeTime = 0.3f; body.defaultSource = "mm";
            body.autoReturn = false;

            String[] basicStates = "idle,idle_1,idle_2,idle_3,walk,run,sneak_idle,sneak_walk".split(",");
            for (String entry : basicStates) {
                String stateName = entry.trim();
                body.states.put(stateName, createLegacyBodyState("mm", null, true, new Condition("mc.bodyState", "==", stateName)));
            }

            for (String entry : bodyVmdMap.split(",")) {
                int eq = entry.indexOf('=');
                if (eq <= 0) continue;
                String stateName = entry.substring(0, eq).trim();
                String vmd = entry.substring(eq + 1).trim();
                if (stateName.isEmpty() || vmd.isEmpty() || body.states.containsKey(stateName)) continue;
                body.states.put(stateName, createLegacyBodyState("fk", vmd, true, new Condition("mc.bodyState", "==", stateName)));
            }
            config.layers.add(body);
        }

        config.layers.add(buildLegacyUpperBodyLayer(upperBody, blendWeights, spearVmds));

        if (actionVmdMap != null && !actionVmdMap.isEmpty()) {
            config.layers.add(buildLegacyActionLayer("action_right", "RightActionState", rightArm, false, actionVmdMap, blendWeights));
            config.layers.add(buildLegacyActionLayer("action_left", "LeftActionState", leftArm, true, actionVmdMap, blendWeights));
        }

        config.layers.add(buildPlayerPlaybackLayer(fullBody));

        applyConfig(config);
    }

    private static StateEntry createLegacyConditionalState(
            String source, String vmd, boolean loop, float blendWeight, Condition... conditions) {
        StateEntry s = new StateEntry(source, vmd, loop);
        s.blendWeight = clamp01(blendWeight);
        s.conditions = new ArrayList<>();
        if (conditions != null) {
            for (Condition condition : conditions) {
                if (condition != null) s.conditions.add(condition);
            }
        }
        return s;
    }

    private static StateEntry createLegacyBodyState(
            String source, String vmd, boolean loop, Condition... conditions) {
        return createLegacyConditionalState(source, vmd, loop, 1.0f, conditions);
    }

    private static StateEntry createLegacyActionState(
            String vmd, float strength, Condition... conditions) {
        return createLegacyActionState(vmd, false, strength, conditions);
    }

    private static StateEntry createLegacyActionState(
            String vmd, boolean loop, float blendWeight, Condition... conditions) {
        return createLegacyConditionalState("fk", vmd, loop, blendWeight, conditions);
    }
}
