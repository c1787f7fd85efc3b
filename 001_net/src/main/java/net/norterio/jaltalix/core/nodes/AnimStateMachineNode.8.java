package net.norterio.jaltalix.core.nodes;

import com.google.gson.JsonObject;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.norterio.jaltalix.core.gesture.GesturePlaybackRuntime;

@NodeInfo(name = "Anim State Machine", category = "Animation")
public class AnimStateMachineNode extends Node {
    public static class Condition {
        public String param;
        public String op;
        public Object value;

        public Condition(String param, String op, Object value) {
            this.param = param;
            this.op = op;
            this.value = value;
        }

        @Override
        public String toString() {
            return param + " " + op + " " + McStateDetectorNode.describeConditionValue(param, value);
        }
    }

    public static class RandomSubEntry {
        public String name;
        public String source;
        public String vmd;
        public boolean loop;
        public float weight;
        public float blendWeight;

        public RandomSubEntry(String name, String source, String vmd, boolean loop, float weight) {
            this(name, source, vmd, loop, weight, 1f);
        }

        public RandomSubEntry(String name, String source, String vmd, boolean loop, float weight, float blendWeight) {
            this.name = name;
            this.source = source;
            this.vmd = vmd;
            this.loop = loop;
            this.weight = weight;
            this.blendWeight = AnimStateMachineNode.clamp01(blendWeight);
        }
    }

    private static LayerConfig buildLegacyUpperBodyLayer(boolean[] upperMask, Map<String, Float> w, Map<String, String> spearVmds) {
        LayerConfig l = new LayerConfig();
        l.name = "upper_body";
        l.stateInput = "UpperBodyMode";
        l.blendMode = "overlay";
        l.boneMask = upperMask;
        l.crossfadeTime = 0.15f;
        l.defaultSource = "none";
        l.autoReturn = true;

        l.states.put("attack_stick_up", createLegacyActionState("wavingStick_UP.vmd", false, w.getOrDefault("attack_stick_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "attack_stick_up")));
        l.states.put("attack_item_up", createLegacyActionState("wavingItem_UP.vmd", false, w.getOrDefault("attack_item_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "attack_item_up")));
        l.states.put("punch_right_up", createLegacyActionState("punchRight_UP.vmd", false, w.getOrDefault("punch_right_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "punch_right_up")));
        l.states.put("punch_left_up", createLegacyActionState("punchLeft_UP.vmd", false, w.getOrDefault("punch_left_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "punch_left_up")));
        l.states.put("bow_draw_up", createLegacyActionState("useBow_UP.vmd", false, w.getOrDefault("bow_draw_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "bow_draw_up")));
        l.states.put("hold_bow_up", createLegacyActionState("holdBow_UP.vmd", true, w.getOrDefault("hold_bow_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "hold_bow_up")));
        l.states.put("crossbow_draw_up", createLegacyActionState("use_crossbow_UP.vmd", false, w.getOrDefault("crossbow_draw_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "crossbow_draw_up")));
        l.states.put("hold_crossbow_up", createLegacyActionState("hold_crossbow_UP.vmd", true, w.getOrDefault("hold_crossbow_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "hold_crossbow_up")));
        l.states.put("hold_stick_up", createLegacyActionState("holdStick_UP.vmd", true, w.getOrDefault("hold_stick_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "hold_stick_up")));
        l.states.put("hold_item_right", createLegacyActionState("holdBlock_UP.vmd", true, w.getOrDefault("hold_item_right", w.getOrDefault("hold_item_up", 1f)),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "hold_item_right")));
        l.states.put("eat_up", createLegacyActionState("DrinkRight.vmd", false, w.getOrDefault("eat_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "eat_up")));
        l.states.put("barehanded_up", createLegacyActionState("barehanded_UP.vmd", true, w.getOrDefault("barehanded_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "barehanded_up")));

        if (!spearVmds.isEmpty()) {
            String holdPath = spearVmds.getOrDefault("hold", "holdSpear_UP.vmd");
            String attackPath = spearVmds.getOrDefault("attack", "wavingSpear_UP.vmd");
            String bracingPath = spearVmds.getOrDefault("bracing", "bracing_UP.vmd");
            StateEntry holdState = createLegacyActionState(holdPath, true, w.getOrDefault("hold_spear_up", 1f),
                    new Condition("mc.upperBodyEnabled", "==", true),
                    new Condition("mc.dualMode", "==", false),
                    new Condition("mc.upperBodyMode", "==", "hold_spear_up"));
            holdState.priority = 15;
            l.states.put("hold_spear_up", holdState);

            StateEntry attackState = createLegacyActionState(attackPath, false, w.getOrDefault("attack_spear_up", 1f),
                    new Condition("mc.upperBodyEnabled", "==", true),
                    new Condition("mc.dualMode", "==", false),
                    new Condition("mc.upperBodyMode", "==", "attack_spear_up"));
            attackState.priority = 100;
            attackState.instantSwitch = true;
            l.states.put("attack_spear_up", attackState);

            StateEntry bracingState = createLegacyActionState(bracingPath, true, w.getOrDefault("bracing_up", 1f),
                    new Condition("mc.upperBodyEnabled", "==", true),
                    new Condition("mc.dualMode", "==", false),
                    new Condition("mc.upperBodyMode", "==", "bracing_up"));
            bracingState.priority = 101;
            bracingState.instantSwitch = true;
            l.states.put("bracing_up", bracingState);
        }
        return l;
    }

    private static LayerConfig buildLegacyActionLayer(String name, String stateInput, boolean[] boneMask,
            boolean mirrorVmd, String vmdList, Map<String, Float> w) {
        LayerConfig l = new LayerConfig();
        l.name = name;
        l.stateInput = stateInput;
        l.blendMode = "overlay";
        l.boneMask = boneMask;
        l.crossfadeTime = 0.15f;
        l.defaultSource = "none";
        l.autoReturn = true;

        String[] pairs = vmdList.split(",");
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String state = pair.substring(0, eq).trim();
            String vmd = pair.substring(eq + 1).trim();
            if (state.isEmpty() || vmd.isEmpty()) continue;
            if (mirrorVmd) {
                vmd = deriveOppositeHandVmd(vmd);
            }
            float defaultW = w.getOrDefault(state, 1f);
            boolean loop = "shield_hold".equals(state) || "stick_hold".equals(state) || "item_hold".equals(state);
            l.states.put(state, createLegacyActionState(vmd, loop, defaultW,
                    new Condition("mc.upperBodyEnabled", "==", true),
                    new Condition("mc.dualMode", "==", true)));
        }
        return l;
    }

    private static LayerConfig buildPlayerPlaybackLayer(boolean[] boneMask) {
        LayerConfig layer = new LayerConfig();
        layer.name = "player_only_playback";
        layer.stateInput = "PlayerActive";
        layer.blendMode = "overlay";
        layer.boneMask = boneMask;
        layer.crossfadeTime = 0f;
        layer.defaultSource = "none";
        layer.autoReturn = false;
        layer.states.put("player_only_playback", createRuntimePlaybackState());
        return layer;
    }

    private static StateEntry createRuntimePlaybackState() {
        StateEntry entry = new StateEntry("fk", "__player_runtime__", true);
        entry.priority = 999;
        entry.instantSwitch = true;
        entry.blendWeight = 1f;
        entry.exprVmd = "__player_runtime__";
        entry.exprLoop = true;
        entry.exprBlendMode = "override";
        return entry;
    }

    private static StateEntry createUpperBodyRuntimePlaybackState() {
        StateEntry entry = createRuntimePlaybackState();
        entry.conditions = new ArrayList<>();
        entry.conditions.add(new Condition("csm.playerUpperBodyPlaybackActive", "==", Boolean.TRUE));
        entry.conditionMode = "and";
        return entry;
    }

    private static void ensureRuntimePlaybackStates(AnimConfig config) {
        if (config == null || config.layers == null || config.layers.isEmpty()) {
            return;
        }
        LayerConfig upperBodyLayer = findUpperBodyPlaybackLayer(config);
        if (upperBodyLayer != null && upperBodyLayer.states != null
                && !upperBodyLayer.states.containsKey("player_upper_body_playback")) {
            upperBodyLayer.states.put("player_upper_body_playback", createUpperBodyRuntimePlaybackState());
        }
    }

    private static LayerConfig findUpperBodyPlaybackLayer(AnimConfig config) {
        LayerConfig fallback = null;
        for (LayerConfig layer : config.layers) {
            if (layer == null) {
                continue;
            }
            if ("upper_body".equals(layer.name)) {
                return layer;
            }
            if (fallback == null && "UpperBodyMode".equals(layer.stateInput)) {
                fallback = layer;
            }
        }
        return fallback;
    }

    private boolean isUpperBodyGesturePlaybackActive() {
        return GesturePlaybackRuntime.get().isActive()
                && GesturePlaybackRuntime.get().isUpperBodyOnly()
                && readPlayerOverrideRequest().active();
    }

    private boolean shouldSuppressPlayerPlaybackLayer(LayerConfig layer) {
        return layer != null
                && "player_only_playback".equals(layer.name)
                && isUpperBodyGesturePlaybackActive();
    }

    private String resolveRuntimeOverrideState(LayerConfig layer) {
        if (layer == null || !isUpperBodyGesturePlaybackActive()) {
            return null;
        }
        if (!"upper_body".equals(layer.name) && !"UpperBodyMode".equals(layer.stateInput)) {
            return null;
        }
        if (layer.states != null && layer.states.containsKey("player_upper_body_playback")) {
            return "player_upper_body_playback";
        }
        return null;
    }

    private void updatePlayerPlaybackBoneMask() {
        if (animConfig == null) return;
        for (LayerState ls : layerStates) {
            if (ls == null || ls.config == null) continue;
            if (!"player_only_playback".equals(ls.config.name)) continue;
            String key = GesturePlaybackRuntime.get().isUpperBodyOnly() ? "upper_body" : "full_body";
            boolean[] mask = animConfig.boneMasks.get(key);
            if (mask != null) {
                ls.config.boneMask = mask;
            }
            break;
        }
    }

    private static Map<String, Float> parseWeightMap(String str) {
        Map<String, Float> map = new HashMap<>();
        if (str == null || str.isBlank()) return map;
        for (String pair : str.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim();
            String val = pair.substring(eq + 1).trim();
            try {
                map.put(key, Float.parseFloat(val));
            } catch (NumberFormatException ignored) {
            }
        }
        return map;
    }

    private static Map<String, String> parseSpearVmdMap(String str) {
        Map<String, String> map = new HashMap<>();
        if (str == null || str.isBlank()) return map;
        for (String pair : str.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim();
            String val = pair.substring(eq + 1).trim();
            if (key.isEmpty() || val.isEmpty()) continue;
            map.put(key, val);
        }
        return map;
    }

    private static String deriveOppositeHandVmd(String rightVmdPath) {
        if (rightVmdPath == null || rightVmdPath.isBlank()) return rightVmdPath;
        if (rightVmdPath.contains("Right")) return rightVmdPath.replace("Right", "Left");
        if (rightVmdPath.contains("right")) return rightVmdPath.replace("right", "left");
        return rightVmdPath;
    }

    private transient AnimConfig animConfig;
    private transient String loadedConfigPath;
    private transient List<LayerState> layerStates;

    public static class AnimConfig {
        public String vmdBaseDir = "";
        public Map<String, boolean[]> boneMasks = new LinkedHashMap<>();
        public List<LayerConfig> layers = new ArrayList<>();
        public JsonObject editorGraph = null;
    }

    public static class LayerConfig {
        public String name;
        public String stateInput;
        public String blendMode;
        public boolean[] boneMask;
        public float crossfadeTime;
        public float transitionDebounce;
        public String defaultSource;
        public boolean autoReturn;
        public String enterVmd;
        public String exitVmd;
        public Map<String, StateEntry> states = new LinkedHashMap<>();
    }

    public AnimConfig getAnimConfig() { return animConfig; }
    public List<LayerState> getLayerStates() { return layerStates; }

    public List<String> getRuntimeStateNames() {
        if (layerStates == null || layerStates.isEmpty()) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        for (LayerState ls : layerStates) {
            String value = resolveRuntimeStateName(ls);
            if (!value.isBlank()) {
                result.add(value);
            }
        }
        return result;
    }

    public String getLoadedConfigPath() {
        return loadedConfigPath;
    }

    public RuntimeStateSnapshot getRuntimeStateSnapshot() {
        if (layerStates == null || layerStates.isEmpty()) {
            return new RuntimeStateSnapshot("", "", "", "");
        }
        String bodyState = "";
        String upperBodyMode = "";
        String rightActionState = "";
        String leftActionState = "";
        for (LayerState ls : layerStates) {
            if (ls == null || ls.config == null) {
                continue;
            }
            String state = resolveRuntimeStateName(ls);
            if (state.isBlank()) {
                continue;
            }
            switch (ls.config.stateInput) {
                case "BodyState" -> {
                    if (bodyState.isBlank()) bodyState = state;
                }
                case "UpperBodyMode" -> {
                    if (upperBodyMode.isBlank()) upperBodyMode = state;
                }
                case "RightActionState" -> {
                    if (rightActionState.isBlank()) rightActionState = state;
                }
                case "LeftActionState" -> {
                    if (leftActionState.isBlank()) leftActionState = state;
                }
                default -> {
                }
            }
        }
        return new RuntimeStateSnapshot(bodyState, upperBodyMode, rightActionState, leftActionState);
    }

    public void reloadConfig() {
        loadedConfigPath = null;
    }

    private static String resolveRuntimeStateName(LayerState ls) {
        if (ls == null || ls.config == null) {
            return "";
        }
        if ("overlay".equals(ls.config.blendMode)
                && !ls.active
                && !ls.inTransition
                && !ls.fadingOut
                && !ls.pendingDeactivation) {
            return "";
        }
        String currentState = ls.currentState;
        if (currentState == null || currentState.isBlank()) {
            return "";
        }
        if ("__entering__".equals(currentState) || "__exiting__".equals(currentState)) {
            return ls.pendingState != null ? ls.pendingState : "";
        }
        return currentState;
    }

    public List<String> collectPreviewAnimationPaths(String stateInput, List<String> runtimeStateNames, String absoluteConfigPath) {
        loadConfigIfNeeded();
        if (animConfig == null || runtimeStateNames == null || runtimeStateNames.isEmpty()) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> resolved = new LinkedHashSet<>();
        for (LayerConfig layer : animConfig.layers) {
            if (!Objects.equals(layer.stateInput, stateInput) || layer.states == null || layer.states.isEmpty()) {
                continue;
            }
            for (String runtimeStateName : runtimeStateNames) {
                StateEntry entry = layer.states.get(runtimeStateName);
                if (entry == null) continue;
                collectPreviewPathsForEntry(resolved, entry, absoluteConfigPath);
            }
        }
        return new ArrayList<>(resolved);
    }

    public List<String> collectPreviewAnimationPaths(String stateInput, String cameraState, Map<String, Object> sourcePorts, String absoluteConfigPath) {
        loadConfigIfNeeded();
        if (animConfig == null || stateInput == null || stateInput.isBlank()) {
            return Collections.emptyList();
        }
        FrameContext context = new FrameContext();
        if (sourcePorts != null && !sourcePorts.isEmpty()) {
            for (Map.Entry<String, Object> entry : sourcePorts.entrySet()) {
                context.put(entry.getKey(), entry.getValue());
            }
        }
        LinkedHashSet<String> resolved = new LinkedHashSet<>();
        for (LayerConfig layer : animConfig.layers) {
            if (!Objects.equals(layer.stateInput, stateInput) || layer.states == null || layer.states.isEmpty()) {
                continue;
            }
            String selected = selectPreviewState(layer, cameraState, context);
            if (selected == null || selected.isBlank()) continue;
            StateEntry entry = layer.states.get(selected);
            if (entry == null) continue;
            collectPreviewPathsForEntry(resolved, entry, absoluteConfigPath);
        }
        return new ArrayList<>(resolved);
    }

    // Falls back to the given state when no entry of the layer carries conditions.
    private String selectPreviewState(LayerConfig layer, String cameraState, FrameContext context) {
        boolean hasPortConditions = false;
        for (StateEntry state : layer.states.values()) {
            if (state.conditions != null && !state.conditions.isEmpty()) {
                hasPortConditions = true;
                break;
            }
        }
        if (hasPortConditions) {
            return selectByConditions(layer, context);
        }
        return cameraState;
    }

    private void collectPreviewPathsForEntry(LinkedHashSet<String> resolved, StateEntry entry, String absoluteConfigPath) {
        if (entry == null) {
            return;
        }
        if ("fk".equals(entry.source) && entry.vmd != null && !entry.vmd.isBlank()) {
            String resolvedPath = resolveRuntimeVmdPath(entry.vmd, absoluteConfigPath);
            if (resolvedPath != null && !resolvedPath.isBlank()) {
                resolved.add(resolvedPath);
            }
        }
        if (entry.randomEntries == null || entry.randomEntries.isEmpty()) {
            return;
        }
        for (RandomSubEntry sub : entry.randomEntries) {
            if (!"fk".equals(sub.source) || sub.vmd == null || sub.vmd.isBlank()) {
                continue;
            }
            String resolvedPath = resolveRuntimeVmdPath(sub.vmd, absoluteConfigPath);
            if (resolvedPath != null && !resolvedPath.isBlank()) {
                resolved.add(resolvedPath);
            }
        }
    }

    public record RuntimeStateSnapshot(String bodyState, String upperBodyMode, String rightActionState,
            String leftActionState) {
        public RuntimeStateSnapshot {
            bodyState = bodyState != null ? bodyState : "";
            upperBodyMode = upperBodyMode != null ? upperBodyMode : "";
            rightActionState = rightActionState != null ? rightActionState : "";
            leftActionState = leftActionState != null ? leftActionState : "";
        }
    }
}
