package net.norterio.jaltalix.core.nodes;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Animation state machine that produces continuous blending weights.
 */
@NodeInfo(name = "Anim State Machine", category = "Animation")
public class AnimStateMachineNode extends Node {

    // ==================== Random sub-entry ====================

    public static class RandomSubEntry {
        public String name;
        public String source;
        public String vmd;
        public boolean loop;
        public float weight;
        public float blendWeight;

        public RandomSubEntry(String name, String source, String vmd, boolean loop, float weight) {
            this(name, source, vmd, loop, weight, 1.0f);
        }

        public RandomSubEntry(String name, String source, String vmd, boolean loop, float weight, float blendWeight) {
            this.name = name;
            this.source = source;
            this.vmd = vmd;
            this.loop = loop;
            this.weight = weight;
            this.blendWeight = clamp01(blendWeight);
        }
    }

    // ==================== Configuration ====================

    public static class PostFinishConfig {
        public Condition condition;
        public String stateIfTrue;
        public String stateIfFalse;
        public float crossfadeTime = -1;
        public Map<String, Object> contextWrites;
    }

    public static class LayerConfig {
        public String name;
        public String stateInput;
        public String blendMode;       // "crossfade" or "overlay"
        public boolean[] boneMask;
        public float crossfadeTime;
        public float transitionDebounce;
        public String defaultSource;   // "fk" or "none"
        public boolean autoReturn;     // return to default source when one-shot finishes
        public String enterVmd;
        public String exitVmd;
        public Map<String, StateEntry> states = new LinkedHashMap<>();
    }

    public enum TransPhase { NONE, ENTERING, ACTIVE, EXITING }

    private final transient Random rng = new Random();

    record PlayerOverrideRequest(boolean active, String vmdPath, boolean loop, float frame) {}

    private void updateLayerDecision(LayerState ls, String desiredState, float dt, long nowTick,
                                     PmxSkelHandle pmx, FrameContext ctx) {
        LayerConfig cfg = ls.config;
        PlayerOverrideRequest playerPlayback = null;
        StateEntry playerPlaybackEntry = desiredState == null || cfg == null || cfg.states == null
                ? null : cfg.states.get(desiredState);
        if (isPlayerPlaybackEntry(playerPlaybackEntry)) {
            playerPlayback = readPlayerOverrideRequest();
        }
        if (playerPlayback != null && playerPlayback.active()) {
            clearRuntimePlaybackDeactivation(ls);
        }
        boolean playerUpperBodyPlaybackState = "player_upper_body_playback".equals(ls.currentState);
        boolean playerUpperBodyReleaseRequested = playerUpperBodyPlaybackState
                && (playerPlayback == null || !playerPlayback.active());
        if (playerUpperBodyReleaseRequested) {
            desiredState = null;
            System.out.println("[JaltaLix][GestureUpperBodyExit] forcing overlay deactivation");
        }

        if ("none".equals(cfg.defaultSource)) {
            updateOverlayLayer(ls, desiredState, dt, nowTick, pmx);
        } else {
            // Crossfade layer
            String target = resolveRequestedState(cfg, desiredState);
            if (ls.postFinishFromState != null) {
                if (Objects.equals(target, ls.postFinishFromState)) {
                    target = ls.currentState;
                } else {
                    ls.postFinishFromState = null;
                }
            }
            if (target == null || target.isEmpty()) {
                transitionLayerToDefaultSource(ls);
                ls.debouncedState = null;
                ls.debounceTimer = 0f;
            } else if (!target.equals(ls.currentState)) {
                StateEntry targetEntry = cfg.states.get(target);
                boolean bypassDebounce = shouldDisableBodyDynamicInterpolation(ls, ls.currentState, target)
                        || (targetEntry != null && targetEntry.instantSwitch);
                if (!(cfg.transitionDebounce > 0.001f) || bypassDebounce) {
                    activateState(ls, target, nowTick, pmx);
                } else if (!target.equals(ls.debouncedState)) {
                    ls.debouncedState = target;
                    ls.debounceTimer = dt;
                } else {
                    ls.debounceTimer += dt;
                    if (ls.debounceTimer >= cfg.transitionDebounce) {
                        activateState(ls, target, nowTick, pmx);
                        ls.debouncedState = null;
                        ls.debounceTimer = 0f;
                    }
                }
            } else {
                ls.debouncedState = null;
                ls.debounceTimer = 0f;
            }
        }

        // Random group: check switch interval / VMD finished
        if (ls.active && !ls.fadingOut && ls.currentState != null) {
            StateEntry entry = cfg.states.get(ls.currentState);
            if (entry != null && entry.isRandomGroup() && ls.currentSubIndex >= 0) {
                boolean shouldReroll = false;
                if (entry.switchInterval > 0) {
                    ls.subTimer += dt;
                    if (ls.subTimer >= entry.switchInterval) shouldReroll = true;
                } else {
                    if (ls.finished) shouldReroll = true;
                }
                if (shouldReroll) {
                    rerollRandomGroup(ls, nowTick, pmx);
                }
            }
        }

        // Auto-return to default source when one-shot motion finishes
        // Skip random groups
        if (cfg.autoReturn && ls.active && ls.finished && !ls.fadingOut
                && ls.transPhase != TransPhase.ENTERING && ls.transPhase != TransPhase.EXITING) {
            StateEntry currentEntry = cfg.states.get(ls.currentState);
            if (currentEntry == null || !currentEntry.isRandomGroup()) {
                startLayerDeactivation(ls, nowTick, pmx);
            }
        }

        // Post-finish transitions
        if (ls.active && ls.finished && !ls.inTransition && !ls.fadingOut && ls.currentState != null) {
            StateEntry currentEntry = cfg.states.get(ls.currentState);
            if (currentEntry != null && currentEntry.postFinish != null) {
                PostFinishConfig pfc = currentEntry.postFinish;
                String fromState = ls.currentState;
                Object conditionValue = pfc.condition != null ? ctx.get(pfc.condition.param) : null;
                boolean useTrueBranch = pfc.condition == null || evaluateCondition(pfc.condition, conditionValue);
                String nextState = useTrueBranch ? pfc.stateIfTrue : pfc.stateIfFalse;
                if (nextState != null && cfg.states.containsKey(nextState)) {
                    activateState(ls, nextState, nowTick, pmx);
                    ls.postFinishFromState = fromState;
                    applyContextWrites(pfc, ctx);
                    if (pfc.crossfadeTime >= 0) {
                        ls.effectiveCrossfadeTime = pfc.crossfadeTime;
                        ls.inTransition = pfc.crossfadeTime > 0.001f;
                    }
                } else if (nextState == null) {
                    String fallback = selectLayerStateExcluding(ls, ctx, fromState);
                    if (fallback != null && !fallback.equals(fromState)) {
                        activateState(ls, fallback, nowTick, pmx);
                        ls.postFinishFromState = fromState;
                        if (pfc.crossfadeTime >= 0) {
                            ls.effectiveCrossfadeTime = pfc.crossfadeTime;
                            ls.inTransition = pfc.crossfadeTime > 0.001f;
                        }
                    }
                }
            }
        }

        // Advance crossfade timer
        if (ls.inTransition) {
            ls.blendTimer += dt;
            if (ls.blendTimer >= ls.effectiveCrossfadeTime) {
                ls.blendTimer = ls.effectiveCrossfadeTime;
                ls.inTransition = false;
                if (ls.fadingOut) {
                    ls.active = false;
                    ls.fadingOut = false;
                    ls.currentState = null;
                    ls.currentSource = cfg.defaultSource;
                    ls.transPhase = TransPhase.NONE;
                }
            }
        }
    }

    private void transitionLayerToDefaultSource(LayerState ls) {
        if (ls == null || ls.config == null) return;
        LayerConfig cfg = ls.config;
        boolean alreadyAtDefault = ls.currentState == null
                && Objects.equals(ls.currentSource, cfg.defaultSource)
                && !ls.inTransition
                && !ls.fadingOut;
        if (alreadyAtDefault) {
            ls.active = !"none".equals(cfg.defaultSource);
            ls.pendingDeactivation = false;
            return;
        }

        ls.prevSource = ls.currentSource;
        ls.prevBlendWeight = ls.currentBlendWeight;
        String releasingState = ls.currentState;
        ls.currentState = null;
        ls.currentSource = cfg.defaultSource;
        ls.currentBlendWeight = 1.0f;
        ls.currentLoop = true;
        ls.finished = false;
        ls.pendingDeactivation = false;
        ls.fadingOut = false;
        ls.transPhase = TransPhase.NONE;
        ls.blendTimer = 0f;
        ls.effectiveCrossfadeTime = shouldDisableBodyDynamicInterpolation(ls, releasingState, null)
                ? 0f : cfg.crossfadeTime;
        ls.inTransition = "fk".equals(ls.prevSource) && ls.effectiveCrossfadeTime > 0.001f;
        ls.active = !"none".equals(cfg.defaultSource);
    }

    private void updateOverlayLayer(LayerState ls, String desiredState, float dt, long nowTick, PmxSkelHandle pmx) {
        LayerConfig cfg = ls.config;
        if (ls.pendingDeactivation) {
            ls.pendingDeactivation = false;
            ls.active = false;
            ls.fadingOut = false;
            ls.currentState = null;
            ls.currentSource = cfg.defaultSource;
            ls.transPhase = TransPhase.NONE;
        }

        if (ls.transPhase == TransPhase.ENTERING) {
            if (ls.finished) {
                activateState(ls, ls.pendingState, nowTick, pmx);
                ls.transPhase = TransPhase.ACTIVE;
                ls.pendingState = null;
                ls.pendingSource = null;
            }
            if (desiredState != null && !desiredState.equals(ls.pendingState)) {
                StateEntry ne = cfg.states.get(desiredState);
                if (ne != null && ne.instantSwitch) {
                    activateState(ls, desiredState, nowTick, pmx);
                    ls.transPhase = TransPhase.ACTIVE;
                    ls.pendingState = null;
                }
            }
            return;
        }

        if (ls.transPhase == TransPhase.EXITING) {
            if (ls.finished) {
                ls.effectiveCrossfadeTime = cfg.crossfadeTime;
                ls.fadingOut = true;
                ls.blendTimer = 0f;
                ls.inTransition = true;
                ls.transPhase = TransPhase.NONE;
            }
            if (desiredState != null && !desiredState.isEmpty()) {
                StateEntry ne = cfg.states.get(desiredState);
                if (ne != null) {
                    if (!ne.instantSwitch && cfg.enterVmd != null) {
                        ls.pendingState = desiredState;
                        ls.pendingSource = ne.source;
                        loadLayerVmd(ls, nowTick, pmx, resolveVmdPath(cfg.enterVmd), false);
                        if (ls.motionCtxPtr == 0L) {
                            activateState(ls, desiredState, nowTick, pmx);
                            ls.transPhase = TransPhase.ACTIVE;
                        } else {
                            ls.transPhase = TransPhase.ENTERING;
                            ls.finished = false;
                        }
                    } else {
                        activateState(ls, desiredState, nowTick, pmx);
                        ls.transPhase = TransPhase.ACTIVE;
                    }
                    ls.fadingOut = false;
                }
            }
            return;
        }

        if (desiredState != null && !desiredState.isEmpty()) {
            if (!desiredState.equals(ls.currentState)) {
                StateEntry targetEntry = cfg.states.get(desiredState);
                if (targetEntry != null) {
                    if (!ls.active || ls.fadingOut) {
                        ls.fadingOut = false;
                        if (!targetEntry.instantSwitch && cfg.enterVmd != null) {
                            String enterVmdPath = resolveVmdPath(cfg.enterVmd);
                            ls.pendingState = desiredState;
                            ls.pendingSource = targetEntry.source;
                            ls.prevSource = ls.currentSource;
                            ls.currentSource = "fk";
                            ls.currentState = "__entering__";
                            ls.currentLoop = false;
                            ls.blendTimer = 0f;
                            ls.inTransition = true;
                            ls.active = true;
                            ls.finished = false;
                            ls.transPhase = TransPhase.ENTERING;
                            loadLayerVmd(ls, nowTick, pmx, enterVmdPath, false);
                            if (ls.motionCtxPtr == 0L) {
                                activateState(ls, desiredState, nowTick, pmx);
                                ls.transPhase = TransPhase.ACTIVE;
                            }
                            return;
                        }
                        activateState(ls, desiredState, nowTick, pmx);
                        ls.transPhase = TransPhase.ACTIVE;
                        return;
                    }
                    activateState(ls, desiredState, nowTick, pmx);
                }
            }
        } else if (ls.active && !ls.fadingOut) {
            startLayerDeactivation(ls, nowTick, pmx);
        }
    }

    private void activateState(LayerState ls, String stateName, long nowTick, PmxSkelHandle pmx) {
        StateEntry entry = ls.config.states.get(stateName);
        if (entry == null) return;

        float cf = ls.config.crossfadeTime;
        StateEntry prevEntry = ls.currentState != null ? ls.config.states.get(ls.currentState) : null;
        if (prevEntry != null && prevEntry.crossfadeOut >= 0) {
            cf = prevEntry.crossfadeOut;
        }
        boolean disableBodyDynamicInterpolation = shouldDisableBodyDynamicInterpolation(ls, ls.currentState, stateName);
        if (disableBodyDynamicInterpolation || entry.instantSwitch) {
            cf = 0f;
        } else if (entry.crossfadeIn >= 0) {
            cf = Math.min(cf, entry.crossfadeIn);
        }

        snapshotOverlayPose(ls);

        ls.currentState = stateName;
        ls.blendTimer = 0f;
        ls.effectiveCrossfadeTime = cf;
        ls.inTransition = cf > 0.001f;
        ls.active = true;
        ls.fadingOut = false;
        ls.finished = false;
        ls.pendingDeactivation = false;
        ls.prevBlendWeight = ls.currentBlendWeight;

        if (entry.isRandomGroup()) {
            ls.currentSubIndex = pickRandomSubEntry(entry, entry.noRepeat ? ls.lastSubIndex : -1);
            ls.lastSubIndex = ls.currentSubIndex;
            ls.subTimer = 0f;
            RandomSubEntry sub = entry.randomEntries.get(ls.currentSubIndex);
            ls.prevSource = ls.currentSource;
            ls.currentSource = sub.source;
            ls.currentLoop = sub.loop;
            ls.currentBlendWeight = resolveBlendWeight(entry, sub);
            if ("fk".equals(sub.source) && sub.vmd != null) {
                String sp = resolveRuntimeVmdPath(sub.vmd);
                if (sp != null && !sp.isBlank()) {
                    loadLayerVmd(ls, nowTick, pmx, sp, sub.loop);
                }
            }
        } else {
            ls.prevSource = ls.currentSource;
            ls.currentSource = entry.source;
            PlayerOverrideRequest playerPlayback = isPlayerPlaybackEntry(entry)
                    ? readPlayerOverrideRequest() : null;
            boolean playerPlaybackActive = playerPlayback != null && playerPlayback.active();
            ls.currentLoop = playerPlaybackActive ? playerPlayback.loop() : entry.loop;
            ls.currentSubIndex = -1;
            ls.currentBlendWeight = resolveBlendWeight(entry, null);
            if ("fk".equals(entry.source) && entry.vmd != null) {
                String sp = resolveRuntimeVmdPath(entry.vmd);
                if (sp != null && !sp.isBlank()) {
                    loadLayerVmd(ls, nowTick, pmx, sp, ls.currentLoop);
                }
            }
        }

        if ("none".equals(ls.prevSource) && "overlay".equals(ls.config.blendMode)
                && ls.prevHumanoidBufPtr != 0L && ls.inTransition) {
            ls.prevSource = "fk";
        }
    }

    // ==================== Random group ====================

    private int pickRandomSubEntry(StateEntry entry, int excludeIndex) {
        List<RandomSubEntry> entries = entry.randomEntries;
        int n = entries.size();
        if (n == 0) return -1;
        if (n == 1) return 0;

        float totalWeight = 0f;
        for (int i = 0; i < n; i++) {
            if (i != excludeIndex) totalWeight += entries.get(i).weight;
        }
        if (totalWeight <= 0f) {
            return (excludeIndex == 0) ? 1 : 0;
        }

        float r = rng.nextFloat() * totalWeight;
        float cumulative = 0f;
        for (int i = 0; i < n; i++) {
            if (i == excludeIndex) continue;
            cumulative += entries.get(i).weight;
            if (r <= cumulative) return i;
        }

        if (excludeIndex == n - 1) return n - 2;
        return n - 1;
    }

    private void rerollRandomGroup(LayerState ls, long nowTick, PmxSkelHandle pmx) {
        LayerConfig cfg = ls.config;
        StateEntry entry = cfg.states.get(ls.currentState);
        if (entry == null || !entry.isRandomGroup()) return;

        snapshotOverlayPose(ls);
        ls.prevSource = ls.currentSource;
        ls.prevBlendWeight = ls.currentBlendWeight;

        int oldIndex = ls.currentSubIndex;
        ls.currentSubIndex = pickRandomSubEntry(entry, entry.noRepeat ? oldIndex : -1);
        ls.lastSubIndex = ls.currentSubIndex;
        ls.subTimer = 0f;
        ls.finished = false;

        RandomSubEntry sub = entry.randomEntries.get(ls.currentSubIndex);
        ls.currentSource = sub.source;
        ls.currentLoop = sub.loop;
        ls.currentBlendWeight = resolveBlendWeight(entry, sub);
        ls.effectiveCrossfadeTime = cfg.crossfadeTime;
        ls.inTransition = cfg.crossfadeTime > 0.001f;
        ls.blendTimer = 0f;

        if ("fk".equals(sub.source) && sub.vmd != null) {
            String sp = resolveRuntimeVmdPath(sub.vmd);
            if (sp != null && !sp.isBlank()) {
                loadLayerVmd(ls, nowTick, pmx, sp, sub.loop);
            }
        }
    }

    // ==================== Layer Deactivation ====================

    private void startLayerDeactivation(LayerState ls, long nowTick, PmxSkelHandle pmx) {
        LayerConfig cfg = ls.config;
        StateEntry e = cfg.states.get(ls.currentState);
        boolean instantExit = e != null && e.instantSwitch;

        snapshotOverlayPose(ls);

        if (!instantExit && cfg.exitVmd != null) {
            ls.currentState = "__exiting__";
            ls.currentSource = "fk";
            ls.currentLoop = false;
            ls.finished = false;
            ls.transPhase = TransPhase.EXITING;
            loadLayerVmd(ls, nowTick, pmx, resolveVmdPath(cfg.exitVmd), false);
            if (ls.motionCtxPtr == 0L) {
                ls.fadingOut = true;
                ls.blendTimer = 0f;
                ls.inTransition = true;
                ls.effectiveCrossfadeTime = cfg.crossfadeTime;
                ls.transPhase = TransPhase.NONE;
            }
        } else {
            float cf = cfg.crossfadeTime;
            if (e != null) {
                if (e.instantSwitch) {
                    cf = 0f;
                } else if (e.crossfadeOut >= 0) {
                    cf = e.crossfadeOut;
                }
            }
            ls.fadingOut = true;
            ls.blendTimer = 0f;
            ls.effectiveCrossfadeTime = cf;
            ls.inTransition = cf > 0.001f;
            ls.transPhase = TransPhase.NONE;
            if (cf <= 0.001f) {
                if ("overlay".equals(cfg.blendMode) || "none".equals(cfg.defaultSource)) {
                    ls.pendingDeactivation = true;
                    ls.fadingOut = false;
                    ls.inTransition = false;
                } else {
                    ls.active = false;
                    ls.fadingOut = false;
                    ls.currentState = null;
                    ls.currentSource = cfg.defaultSource;
                }
            }
        }
    }

    private void clearRuntimePlaybackDeactivation(LayerState ls) {
        if (ls == null) return;
        ls.finished = false;
        ls.fadingOut = false;
        ls.pendingDeactivation = false;
        ls.transPhase = TransPhase.NONE;
        ls.postFinishFromState = null;
    }

    private float computeLayerAlpha(LayerState ls) {
        if (!ls.active && !ls.fadingOut) return 0f;
        float t = ls.effectiveCrossfadeTime > 0.001f ? (ls.blendTimer / ls.effectiveCrossfadeTime) : 1f;
        float curve = smoothstep(t);
        return ls.fadingOut ? (1f - curve) : curve;
    }

    private float computeCrossfadeFkFactor(LayerState ls, float alpha) {
        float targetFk = sourceFkFactor(ls.currentSource, ls.currentBlendWeight);
        if (!ls.inTransition) return targetFk;
        float prevFk = sourceFkFactor(ls.prevSource, ls.prevBlendWeight);
        return lerp(prevFk, targetFk, alpha);
    }

    private float resolveBlendWeight(StateEntry entry, RandomSubEntry randomSub) {
        float weight = entry != null ? clamp01(entry.blendWeight) : 1.0f;
        if (randomSub == null) {
            return weight;
        }
        return clamp01(weight * clamp01(randomSub.blendWeight));
    }

    private static float sourceFkFactor(String source, float blendWeight) {
        if ("fk".equals(source)) {
            return clamp01(blendWeight);
        }
        return 0f;
    }

    private static boolean isBodyCrossfadeLayer(LayerState ls) {
        return ls != null
                && ls.config != null
                && "crossfade".equals(ls.config.blendMode)
                && "BodyState".equals(ls.config.stateInput);
    }

    private static boolean shouldDisableBodyDynamicInterpolation(LayerState ls, String fromState, String toState) {
        return isBodyCrossfadeLayer(ls) && ("sleep".equals(fromState) || "sleep".equals(toState));
    }

}
