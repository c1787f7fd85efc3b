/*
 * Each frame, reads a state string and two humanoid skeleton handles, decides whether the state
 * belongs to the MM or the FK source, and runs a timed smoothstep crossfade whenever the state
 * changes. The comma-separated parameters are reparsed into sets and a map only when their text
 * changes, and the results are cached in transient fields that init clears. The outputs are handle
 * A (the outgoing or sole source), handle B (the incoming source during a transition), the blend
 * alpha, status strings and the FK motion path. Auto-return drops from FK back to the idle state
 * on MM when the finished input is true.
 */
package net.norterio.jaltalix.core.nodes;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;

import jaltalix.FrameBuffer;
import jaltalix.RenderState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Animation layer node: manages MM/FK source switching with crossfade blending.
 *
 * When the incoming state changes, this node crossfades between the
 * MM source and the FK source, and resolves the FK motion path from the
 * state-to-VMD map.
 */
@NodeInfo(name = "Anim Layer", category = "Animation")
public class AnimLayerNode extends Node {

    // --- Input Pins ---
    @In("State")
    public Object inState = null;

    @In("HumanoidMM")
    public Object inHumanoidMM = null;

    @In("HumanoidFK")
    public Object inHumanoidFK = null;

    @In("FkFinished")
    public Object inFkFinished = null;

    // --- Parameters ---
    @Param(value = "Crossfade Time", min = 0.01f, max = 2.0f)
    public float crossfadeTime = 0.3f;

    @Param("MM States")
    public String mmStates = "idle,walk,run,sneak_idle,sneak_walk";

    @Param("FK States")
    public String fkStates = "swim,fly_idle,fly_move,elytra,jump,fall,ladder,riding,sleep";

    @Param("Idle State")
    public String idleState = "idle";

    @Param("Auto Return")
    public boolean autoReturn = false;

    @Param("VMD Base Dir")
    public String vmdBaseDir = "";

    /** State-to-VMD mapping: "state=file.vmd,state2=file2.vmd" */
    @Param("State VMD Map")
    public String stateVmdMap = "";

    // --- Output Pins ---
    @Out("HumanoidA")
    public Object outHumanoidA = null;

    @Out("HumanoidB")
    public Object outHumanoidB = null;

    @Out("BlendAlpha")
    public Object outBlendAlpha = null;

    @Out("ActiveSource")
    public String outActiveSource = "MM";

    @Out("ActiveState")
    public String outActiveState = "idle";

    @Out("FkMotionPath")
    public String outFkMotionPath = null;

    @Out("FkPlaying")
    public Object outFkPlaying = null;

    // --- Transient state ---
    private transient String currentState;
    /**
     * During a transition prevSource feeds HumanoidA and currSource feeds HumanoidB; outside one
     * only currSource matters.
     */
    private transient String currSource; // "MM" or "FK"
    private transient String prevSource;
    /**
     * Seconds since the current transition began, clamped to crossfadeTime when the transition
     * ends.
     */
    private transient float blendTimer;
    private transient boolean inTransition;
    /**
     * FK state that was active when auto-return fired; while the incoming state still equals it,
     * change detection is suppressed so the node does not jump straight back into FK.
     */
    private transient String autoReturnedState;

    private transient Set<String> mmStateSet;
    private transient Set<String> fkStateSet;
    /**
     * Parameter text from the last parse, compared with equals so an edited parameter forces a
     * reparse.
     */
    private transient String lastMmStatesStr;
    private transient String lastFkStatesStr;

    private transient Map<String, String> vmdMap;
    private transient String lastVmdMapStr;

    @Override
    public void init(FrameContext ctx) {
        // Nulling the caches forces execute to parse all three parameter strings on its first
        // frame.
        currentState = idleState;
        currSource = "MM";
        prevSource = "MM";
        blendTimer = 0f;
        inTransition = false;
        autoReturnedState = null;
        mmStateSet = null;
        fkStateSet = null;
        lastMmStatesStr = null;
        lastFkStatesStr = null;
        vmdMap = null;
        lastVmdMapStr = null;
    }

    public void execute(FrameContext ctx) {
        float dt = ctx.dt;

        // Parse state sets lazily (or on parameter change)
        if (mmStateSet == null || !mmStates.equals(lastMmStatesStr)) {
            mmStateSet = parseStates(mmStates);
            lastMmStatesStr = mmStates;
        }
        if (fkStateSet == null || !fkStates.equals(lastFkStatesStr)) {
            fkStateSet = parseStates(fkStates);
            lastFkStatesStr = fkStates;
        }

        // Parse VMD map lazily
        if (vmdMap == null || !stateVmdMap.equals(lastVmdMapStr)) {
            vmdMap = parseVmdMap(stateVmdMap);
            lastVmdMapStr = stateVmdMap;
        }

        // Read current state from state machine
        String state = (inState instanceof String) ? (String) inState : null;
        // A null, non-String or empty input all fall back to idleState.
        if (state == null || state.isEmpty()) {
            state = idleState;
        }

        // Hold the auto-returned idle state until the incoming state moves on
        if (autoReturnedState != null && !autoReturnedState.equals(state)) {
            // Clearing here, before change detection, lets the new incoming state start its
            // transition in this same frame.
            autoReturnedState = null;
        }

        // Detect state change
        if (!state.equals(currentState) && autoReturnedState == null) {
            // Unlisted states count as MM, as isMMState shows.
            String nextSource = isMMState(state) ? "MM" : "FK";
            prevSource = currSource;
            currSource = nextSource;
            currentState = state;
            blendTimer = 0f;
            inTransition = true;
        }

        // Auto-return: if FK layer finished, switch back to MM idle
        if (autoReturn && "FK".equals(currSource)) {
            // Only a Boolean true counts as finished; null or any other type does not.
            boolean finished = (inFkFinished instanceof Boolean) && ((Boolean) inFkFinished);
            if (finished) {
                prevSource = "FK";
                currSource = "MM";
                // Auto-return can fire only while currSource is FK, so it fires once and then
                // waits for the next FK state.
                autoReturnedState = currentState;
                currentState = idleState;
                blendTimer = 0f;
                inTransition = true;
            }
        }

        // Advance blend timer
        if (inTransition) {
            // With crossfadeTime 0.3 and dt 0.016, the timer passes 0.3 on the 19th frame, is
            // clamped to 0.3 and ends the transition.
            blendTimer += dt;
            if (blendTimer >= crossfadeTime) {
                blendTimer = crossfadeTime;
                inTransition = false;
            }
        }

        // Compute blend factor (smoothstep)
        float t = (crossfadeTime > 0.001f) ? blendTimer / crossfadeTime : 1.0f;
        float blendAlpha = smoothstep(t);

        // Resolve source handles
        Object mmHandle = (inHumanoidMM instanceof HumanoidSkelHandle)
                ? (HumanoidSkelHandle) inHumanoidMM : null;
        Object fkHandle = (inHumanoidFK instanceof HumanoidSkelHandle)
                ? (HumanoidSkelHandle) inHumanoidFK : null;

        // Set outputs based on transition state
        if (!inTransition) {
            // Fully in current layer
            if ("MM".equals(currSource)) {
                outHumanoidA = mmHandle;
            } else {
                outHumanoidA = fkHandle;
            }
            outHumanoidB = null;
            outBlendAlpha = 0.0f;
        } else {
            outHumanoidA = "MM".equals(prevSource) ? mmHandle : fkHandle;
            outHumanoidB = "MM".equals(currSource) ? mmHandle : fkHandle;
            outBlendAlpha = blendAlpha;
        }

        // Status outputs
        outActiveSource = currSource;
        outActiveState = currentState;

        // FK motion resolution
        if ("FK".equals(currSource)) {
            // Resolved again every frame from currentState, and null when the map has no entry for
            // it.
            outFkMotionPath = resolveVmdPath(currentState);
            outFkPlaying = Boolean.TRUE;
        } else {
            outFkMotionPath = null;
            outFkPlaying = Boolean.FALSE;
        }

        // Debug diagnostics
        if (FrameBuffer.enabled) {
            // Writes to debug record 0 only when FrameBuffer.enabled is set, and skips the write
            // when no label is returned.
            RenderState.Label label = FrameBuffer.layerRecord(0);
            if (label != null) {
                label.layerName = "AnimLayer";
                label.blendMode = "crossfade";
                label.currentState = currentState;
                label.currentSource = currSource;
                label.prevSource = prevSource;
                label.inTransition = inTransition;
                label.effectiveAlpha = blendAlpha;
                label.blendTimer = blendTimer;
                label.crossfadeTime = crossfadeTime;
                label.active = true;
                label.vmdPath = outFkMotionPath;
            }
        }
    }

    private String resolveVmdPath(String state) {
        // The path comes from the map entry alone, or from the base directory with a '/' added
        // unless it already ends in '/' or '\'; for example, base "motions" and "swim=swim.vmd"
        // give "motions/swim.vmd".
        if (vmdMap == null || state == null) return null;
        String vmd = vmdMap.get(state);
        if (vmd == null || vmd.isEmpty()) return null;
        if (vmdBaseDir != null && !vmdBaseDir.isEmpty()) {
            String base = vmdBaseDir;
            if (!base.endsWith("/") && !base.endsWith("\\")) {
                base = base + "/";
            }
            return base + vmd;
        }
        return vmd;
    }

    private boolean isMMState(String state) {
        // The MM set is checked first, so a state listed in both sets is MM.
        if (mmStateSet != null && mmStateSet.contains(state)) return true;
        if (fkStateSet != null && fkStateSet.contains(state)) return false;
        // Unrecognized state defaults to MM
        return true;
    }

    private static Set<String> parseStates(String csv) {
        Set<String> set = new HashSet<>();
        // Splits on commas, trims each piece and drops the empty ones; " idle, ,walk" gives {idle,
        // walk}, and blank input gives an empty set.
        if (csv == null || csv.isBlank()) return set;
        for (String s : csv.split(",")) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                set.add(trimmed);
            }
        }
        return set;
    }

    private static Map<String, String> parseVmdMap(String csv) {
        Map<String, String> map = new HashMap<>();
        if (csv == null || csv.isBlank()) return map;
        for (String entry : csv.split(",")) {
            // An entry is kept only if '=' is neither its first nor its last character and both
            // trimmed sides are non-empty; for example, "swim=a.vmd,=b.vmd,fly" keeps only swim,
            // and a later duplicate key overwrites an earlier one.
            int eq = entry.indexOf('=');
            if (eq > 0 && eq < entry.length() - 1) {
                String key = entry.substring(0, eq).trim();
                String value = entry.substring(eq + 1).trim();
                if (!key.isEmpty() && !value.isEmpty()) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    private static float smoothstep(float t) {
        // Clamps t to [0,1], then returns 3t² − 2t³, which is 0 at 0 and 1 at 1 with zero slope at
        // both ends.
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }
}
