package net.norterio.jaltalix.core.nodes;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.norterio.jaltalix.core.gesture.GesturePlaybackRuntime;
import net.norterio.jaltalix.core.playback.VmdPlayerRuntime;

@NodeInfo(name = "Anim State Machine", category = "Animation")
public class AnimStateMachineNode extends Node {

    // ─── Inputs ────────────────────────────────────
    @In("PlayerActive") public Object inPlayerActive = null;
    @In("PlayerVmdPath") public Object inPlayerVmdPath = null;
    @In("PlayerLoop") public Object inPlayerLoop = null;
    @In("PlayerFrame") public Object inPlayerFrame = null;

    // ─── Params ────────────────────────────────────
    @Param("Config Path") public String configPath = "";
    @Param("VMD Base Dir") public String vmdBaseDir = "";
    public String modelMotionDir = ""; // not a @Param
    @Param("Body VMD Map") public String bodyVmdMap = "";
    @Param("State Blend Weights") public String stateBlendWeights = "";
    @Param("Spear VMD Map") public String spearVmdMap = "";

    public static class RandomSubEntry {
        public String name;
        public String source;
        public String vmd;
        public boolean loop;
        public float weight;
        public float blendWeight;
        public RandomSubEntry(String name, String source, String vmd, boolean loop, float weight) {
            this(name, source, vmd, loop, weight, 1.0F);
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

    public enum TransPhase { NONE, ENTERING, ACTIVE, EXITING }

    // ─── Internal State ────────────────────────────
    private transient AnimConfig animConfig;
    private transient String loadedConfigPath;
    private transient String lastStateBlendWeightsStr;
    private transient String lastSpearVmdMapStr;

    record PlayerOverrideRequest(boolean active, String vmdPath, boolean loop, float frame) {}

    // Reloads the layer's motion and restores the frame it was at before the reload.
    private boolean reloadLayerVmdCache(LayerState state, long skelPtr, PmxSkelHandle handle) {
        if (state == null) return false;
        String loadedVmdPath = state.loadedVmdPath;
        int hadCtx = state.motionCtxPtr != 0L ? 1 : 0;
        float savedFrame = 0f;
        if (hadCtx != 0) {
            savedFrame = DataFlowBridge.dfMotionCtxGetFrame(state.motionCtxPtr);
        }
        if (loadedVmdPath == null || loadedVmdPath.isEmpty()) {
            loadedVmdPath = resolveLayerReloadPath(state);
        }
        destroyLayerVmd(state);
        if (loadedVmdPath == null || loadedVmdPath.isEmpty() || handle == null || !handle.isValid() || skelPtr == 0) {
            return false;
        }
        loadLayerVmd(state, skelPtr, handle, loadedVmdPath, state.currentLoop);
        if (hadCtx != 0 && state.motionCtxPtr != 0L) {
            float frame = Math.max(0f, savedFrame);
            if (state.totalFrames > 0) {
                frame = Math.min(frame, state.totalFrames - 1f);
            }
            DataFlowBridge.dfMotionCtxSetFrame(state.motionCtxPtr, frame);
        }
        return state.motionCtxPtr != 0L;
    }

    private String resolveLayerReloadPath(LayerState state) {
        if (state == null || state.config == null) return null;
        LayerConfig config = state.config;
        if (state.transPhase == TransPhase.ENTERING && config.enterVmd != null && !config.enterVmd.isEmpty()) {
            return resolveVmdPath(config.enterVmd);
        }
        if (state.transPhase == TransPhase.EXITING && config.exitVmd != null && !config.exitVmd.isEmpty()) {
            return resolveVmdPath(config.exitVmd);
        }
        if (!"fk".equals(state.currentSource) || state.currentState == null) return null;
        StateEntry entry = config.states.get(state.currentState);
        if (entry == null) return null;
        if (entry.isRandomGroup()) {
            if (state.currentSubIndex < 0 || state.currentSubIndex >= entry.randomEntries.size()) return null;
            RandomSubEntry subEntry = entry.randomEntries.get(state.currentSubIndex);
            return "fk".equals(subEntry.source) ? resolveRuntimeVmdPath(subEntry.vmd) : null;
        }
        return "fk".equals(entry.source) ? resolveRuntimeVmdPath(entry.vmd) : null;
    }

    private String resolveVmdPath(String path) {
        return resolveVmdPath(path, null);
    }

    private String resolveVmdPath(String path, String dirOverride) {
        if (path == null || path.isEmpty()) return null;
        // The override or model motion dir is tried before the base dir.
        String hit;
        if ((hit = resolveExistingMotionPath(dirOverride != null && !dirOverride.isEmpty() ? dirOverride : modelMotionDir, path)) != null) return hit;
        String base = (animConfig != null && !animConfig.vmdBaseDir.isEmpty()) ? animConfig.vmdBaseDir : vmdBaseDir;
        if (base != null && !base.isEmpty()) {
            if ((hit = resolveExistingMotionPath(base, path)) != null) return hit;
            if (!base.endsWith("/") && !base.endsWith("\\")) base += "/";
            return base + path;
        }
        return path;
    }

    private static String resolveExistingMotionPath(String dir, String name) {
        if (dir == null || dir.isEmpty() || name == null || name.isEmpty()) return null;
        String sep = dir.endsWith("/") || dir.endsWith("\\") ? "" : "/";
        String s;
        if (Files.exists(Paths.get(s = dir + sep + name))) return s;
        String alt;
        if (!Objects.equals(alt = deriveOppositeHandVmd(name), name) && Files.exists(Paths.get(s = dir + sep + alt))) return s;
        return null;
    }

    private PlayerOverrideRequest readPlayerOverrideRequest() {
        boolean active = Boolean.TRUE.equals(inPlayerActive);
        String path = inPlayerVmdPath instanceof String str ? str : "";
        boolean loop = Boolean.TRUE.equals(inPlayerLoop);
        float frame = inPlayerFrame instanceof Number n ? n.floatValue() : 0f;

        if (!active || path == null || path.isBlank()) {
            var snapshot = VmdPlayerRuntime.snapshot();
            active = snapshot.active();
            path = snapshot.animationPath();
            loop = snapshot.loop();
            frame = snapshot.frame();
        }

        return new PlayerOverrideRequest(active && path != null && !path.isBlank(), path, loop, frame);
    }

    private static boolean isPlayerRuntimeVmdToken(String token) {
        return "__player_runtime__".equals(token);
    }

    private boolean isPlayerPlaybackEntry(StateEntry entry) {
        return entry != null && "fk".equals(entry.source) && isPlayerRuntimeVmdToken(entry.vmd);
    }

    private String resolveRuntimeVmdPath(String path) {
        return resolveRuntimeVmdPath(path, null);
    }

    private String resolveRuntimeVmdPath(String path, String dirOverride) {
        if (!isPlayerRuntimeVmdToken(path)) return resolveVmdPath(path, dirOverride);
        PlayerOverrideRequest request;
        return (request = readPlayerOverrideRequest()).active() ? request.vmdPath() : null;
    }

    private PlayerOverrideRequest syncPlayerPlaybackLayer(LayerState state, long skelPtr, PmxSkelHandle handle) {
        PlayerOverrideRequest request;
        if (!(request = readPlayerOverrideRequest()).active() || handle == null || !handle.isValid() || skelPtr == 0) return null;
        String vmdPath;
        if ((vmdPath = request.vmdPath()) == null || vmdPath.isBlank()) return null;

        state.currentLoop = request.loop();
        if (!Objects.equals(vmdPath, state.loadedVmdPath)) {
            loadLayerVmd(state, skelPtr, handle, vmdPath, request.loop());
        } else if (state.motionCtxPtr != 0) {
            float currentFrame = DataFlowBridge.dfMotionCtxGetFrame(state.motionCtxPtr);
            if (request.frame() + 0.5f < currentFrame || state.finished || state.singleFramePoseHold) {
                DataFlowBridge.dfMotionCtxSetFrame(state.motionCtxPtr, 0f);
                state.singleFramePoseHold = state.totalFrames <= 1;
                state.finished = false;
            }
            DataFlowBridge.dfMotionCtxSetLoop(state.motionCtxPtr, request.loop() ? 1 : 0);
        }
        if (GesturePlaybackRuntime.get().isActive()) {
            float layerFrame = state.motionCtxPtr != 0L ? DataFlowBridge.dfMotionCtxGetFrame(state.motionCtxPtr) : -1f;
            System.out.println(String.format(Locale.ROOT,
                    "[JaltaLix][GesturePlayerLayer] state=%s reqFrame=%.3f layerFrame=%.3f finished=%s hold=%s loop=%s loaded=%s path=%s",
                    state.currentState, request.frame(), layerFrame, state.finished, state.singleFramePoseHold,
                    request.loop(), Objects.equals(vmdPath, state.loadedVmdPath), vmdPath));
        }
        return state.motionCtxPtr != 0 ? request : null;
    }


    private void loadConfigIfNeeded() {
        if (configPath == null || configPath.isEmpty()) {
            // Inline mode: but still check if weights changed
            if (animConfig != null && (!stateBlendWeights.equals(lastStateBlendWeightsStr) || !spearVmdMap.equals(lastSpearVmdMapStr))) {
                animConfig = null; // force rebuild
            }
            if (animConfig == null && bodyVmdMap != null && !bodyVmdMap.isEmpty()) {
                buildConfigFromLegacyParams();
            }
            return;
        }
        if (configPath.equals(loadedConfigPath) && spearVmdMap.equals(lastSpearVmdMapStr != null ? lastSpearVmdMapStr : "") && stateBlendWeights.equals(lastStateBlendWeightsStr != null ? lastStateBlendWeightsStr : "")) return;
        try {
            Path p = Paths.get(configPath);
            if (!Files.exists(p)) {
                setError("Config not found: " + configPath);
                loadedConfigPath = configPath;
                return;
            }
            var text = Files.readString(p, StandardCharsets.UTF_8);
            var config = parseConfig(text);
            applyConfig(config);
            loadedConfigPath = configPath;
            lastSpearVmdMapStr = spearVmdMap;
            lastStateBlendWeightsStr = stateBlendWeights;
        } catch (Exception e) {
            var msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            setError("Config load failed: " + msg);
            loadedConfigPath = configPath;
        }
    }

}
