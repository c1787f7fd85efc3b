/*
 * Splits a head-versus-body look angle across the bones of a humanoid skeleton, turning head yaw,
 * body yaw and pitch into quaternion offsets. It applies them to masked bone roles of a native
 * humanoid buffer. execute reads the input handle's rotations and positions into per-role arrays
 * allocated by init, so init must run first. It rotates the upper-body, lower-body, arm and head
 * roles in a fixed order and writes the result into a native buffer this node owns. It then wraps
 * that buffer in a new output handle and publishes the computed angles under "mcBodyInterp.*"
 * context keys. Many guard cases pass the input through unchanged, and destroy frees the owned
 * buffer.
 */
package net.norterio.jaltalix.core.nodes;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;

import jaltalix.FrameBuffer;

import net.norterio.jaltalix.core.gesture.GesturePlaybackRuntime;

@NodeInfo(name = "MC Body Interpolation", category = "Humanoid")
public class McBodyInterpolationNode extends Node {

    /**
     * Every per-role array holds ROLE_COUNT entries: four floats (x, y, z, w) per rotation, three
     * per position and one per flag.
     */
    private static final int ROLE_COUNT = 56;
    /**
     * Role masks are built once at class load. Head roles 5, 6 and 23 to 25 and all arm roles are
     * also in the upper-body mask, so they take the upper-body rotation plus their own. The
     * lower-body mask shares no role with the upper-body mask, and role 0 is in no mask, so it is
     * never rotated.
     */
    private static final boolean[] UPPER_BODY_MASK = buildUpperBodyMask();
    private static final boolean[] LOWER_BODY_MASK = buildLowerBodyMask();
    private static final boolean[] HEAD_ONLY_MASK = buildHeadOnlyMask();
    private static final boolean[] ARM_MASK = buildArmMask();

    @In("HumanoidSkel")
    public Object inHumanoid = null;

    @In("HeadYaw")
    public Object inHeadYaw = null;

    @In("BodyYaw")
    public Object inBodyYaw = null;

    @In("Pitch")
    public Object inPitch = null;

    @In("BattleMode")
    public Object inBattleMode = null;

    @Out("HumanoidSkel")
    public Object outHumanoid = null;

    @Param("Enabled")
    public boolean enabled = true;

    @Param("Battle Mode")
    public boolean battleMode = false;

    @Param("Force Single-Bone")
    public boolean forceSingleBone = false;

    @Param("Invert Body Pitch")
    public boolean invertManagedBattlePitch = true;

    @Param("Invert Non-Battle Head Pitch")
    public boolean invertNonBattleHeadPitch = true;

    @Param(value = "Head Yaw Limit", min = 0f, max = 90f)
    public float headYawLimitDeg = 30f;

    @Param(value = "Pitch Limit", min = 0f, max = 90f)
    public float pitchLimitDeg = 60f;

    @Param(value = "Single-Bone Pitch", min = 0f, max = 90f)
    public float singleBonePitchLimitDeg = 30f;

    @Param(value = "Single-Bone Eye", min = 0f, max = 90f)
    public float singleBoneEyeLimitDeg = 50f;

    @Param(value = "Lower Body Yaw", min = 0f, max = 45f)
    public float lowerBodyYawLimitDeg = 15f;

    @Param(value = "Lower Body Pitch", min = 0f, max = 45f)
    public float lowerBodyPitchLimitDeg = 15f;

    @Param("Swim Elytra Special Pitch")
    public boolean swimElytraSpecialPitch = true;

    @Param(value = "Swim Elytra Body Pitch %", min = 0f, max = 100f)
    public float swimElytraBodyPitchPercent = 30f;

    @Param(value = "Swim Elytra Head Pitch %", min = 0f, max = 100f)
    public float swimElytraHeadPitchPercent = 70f;

    @Param(value = "Swim Elytra Arm Pitch %", min = 0f, max = 100f)
    public float swimElytraArmPitchPercent = 60f;

    /**
     * Scratch arrays reused every frame. worldRot keeps the input rotations unchanged, and
     * localRot is the copy that gets rotated.
     */
    private transient float[] worldRot;
    private transient float[] localRot;
    private transient float[] tposeRot;
    private transient int[] active;
    private transient float[] pos;
    private transient int[] valid;
    private transient float[] quatTmp;

    /**
     * Native buffer cloned from the input and owned by this node; it is freed before re-cloning
     * and in destroy.
     */
    private transient long ownedBufPtr;
    /**
     * Input buffer pointer the owned clone was made from; a change forces a new clone.
     */
    private transient long lastInputBufPtr;

    @Override
    public void init(FrameContext ctx) {
        worldRot = new float[ROLE_COUNT * 4];
        localRot = new float[ROLE_COUNT * 4];
        tposeRot = new float[ROLE_COUNT * 4];
        active = new int[ROLE_COUNT];
        pos = new float[ROLE_COUNT * 3];
        valid = new int[ROLE_COUNT];
        quatTmp = new float[4];
        ownedBufPtr = 0L;
        lastInputBufPtr = 0L;
    }

    /**
     * Inputs are radians; every split below works in degrees.
     */
    @Override
    public void execute(FrameContext ctx) {
        if (!enabled) {
            outHumanoid = inHumanoid;
            return;
        }
        if (!(inHumanoid instanceof HumanoidSkelHandle)) {
            outHumanoid = inHumanoid;
            return;
        }

        HumanoidSkelHandle inHandle = (HumanoidSkelHandle) inHumanoid;
        if (!inHandle.isValid()) {
            outHumanoid = inHumanoid;
            return;
        }

        // A gesture free camera overrides the player-active bypass and also decides the battle and
        // single-bone modes further down.
        GesturePlaybackRuntime playback = GesturePlaybackRuntime.get();
        boolean gestureFreeCam = playback.isActive() && playback.isFreeCam();
        boolean gestureUpperOnly = gestureFreeCam && playback.isUpperBodyOnly();
        if (contextBoolean(ctx, "csm.playerActive", false) && !gestureFreeCam) {
            ctx.put("mcBodyInterp.playerBypass", Boolean.TRUE);
            outHumanoid = inHumanoid;
            return;
        }

        // A missing or non-Number input becomes NaN, so any absent angle makes the node pass the
        // skeleton through.
        float headYaw = numberInput(inHeadYaw, Float.NaN);
        float bodyYaw = numberInput(inBodyYaw, Float.NaN);
        float pitch = numberInput(inPitch, Float.NaN);
        if (Float.isNaN(headYaw) || Float.isNaN(bodyYaw) || Float.isNaN(pitch)) {
            outHumanoid = inHumanoid;
            return;
        }

        Object bodyStateObj = ctx.get("mc.bodyState");
        String bodyState = bodyStateObj instanceof String ? (String) bodyStateObj : "";
        Object bodyLayerStateObj = ctx.get("anim.bodyLayerState");
        String bodyLayerState = bodyLayerStateObj instanceof String ? (String) bodyLayerStateObj : "";

        if ("sleep".equals(bodyState)) {
            outHumanoid = inHumanoid;
            return;
        }

        boolean swimPaddling = contextBoolean(ctx, "mc.swimPaddling", false);
        // Paddling suppresses every swim signal except an explicit "swimming" body layer state; a
        // swim amount counts only above 0.01.
        boolean swimmingBodyPose = "swimming".equals(bodyLayerState) ||
                (!swimPaddling && ("swim".equals(bodyState) ||
                        contextBoolean(ctx, "mc.swimming", false) ||
                        contextBoolean(ctx, "mc.visualSwimming", false) ||
                        numberInput(ctx.get("mc.swimAmount"), 0f) > 0.01f));
        boolean specialSwimElytraPitch = "elytra".equals(bodyState) || swimmingBodyPose;
        // When the swim or elytra pose is active, this base pitch of -70 degrees is later added to
        // the arms.
        float swimElytraHandBasePitchDeg = specialSwimElytraPitch ? -70f : 0f;

        boolean firstPersonView = Boolean.TRUE.equals(ctx.get("mcFirstPersonView"));
        // The head's yaw relative to the body, wrapped into [-180, 180]. For example, head 3.0 rad
        // and body -3.0 rad give 343.8 degrees, which wraps to -16.2.
        float yawDeg = (float) Math.toDegrees(headYaw - bodyYaw);
        yawDeg = normalizeDegrees(yawDeg);
        // First-person view zeroes only the yaw; pitch still applies.
        float targetYaw = firstPersonView ? 0f : yawDeg;
        float targetPitch = (float) Math.toDegrees(pitch);

        // With no yaw and no pitch there is nothing to distribute, except in the swimming pose,
        // which still needs its arm offset.
        if (Math.abs(targetYaw) <= 0.0001f && Math.abs(targetPitch) <= 0.0001f && !swimmingBodyPose) {
            outHumanoid = inHumanoid;
            return;
        }

        // With a free camera, upper-body-only means battle and not single-bone, and otherwise the
        // reverse. Without one, the inBattleMode input wins, then the "mc.battleMode" context
        // value, then the parameter. Single-bone defaults to the opposite of battle, so
        // forceSingleBone can make both true at once.
        boolean requestedBattle = gestureFreeCam ? gestureUpperOnly :
                booleanInput(inBattleMode, contextBoolean(ctx, "mc.battleMode", battleMode));
        boolean requestedSingle = gestureFreeCam ? !gestureUpperOnly :
                forceSingleBone || contextBoolean(ctx, "mc.singleBoneMode", !requestedBattle);
        boolean battle = requestedBattle;
        boolean singleBone = requestedSingle;

        float bodyPitchSign = invertManagedBattlePitch ? -1f : 1f;
        // Battle mode pitches the head with the same sign as the body; otherwise it has its own
        // invert switch.
        float headPitchSign = battle ? bodyPitchSign : (invertNonBattleHeadPitch ? -1f : 1f);

        float managedHeadYaw = targetYaw;
        float managedPitch = targetPitch;
        float managedLeftPitch = 0f;
        // The head keeps yaw up to this limit and pitch up to limit plus extra, and the remainder
        // goes to the "left" values. Battle mode sets the head yaw limit to 0, so the whole yaw
        // passes on to the body.
        float headOnlyYawLimitDeg = battle ? 0f : headYawLimitDeg;
        float headOnlyPitchLimitDeg = singleBone ? singleBonePitchLimitDeg : pitchLimitDeg;
        float headOnlyExtraPitchDeg = singleBone ? singleBoneEyeLimitDeg : 0f;
        float managedLeftYaw = 0f;

        // Example (non-battle, limit 30): yaw 50 leaves the head at 30 and the left yaw at 20, and
        // yaw -50 gives -30 and -20.
        if (managedHeadYaw > headOnlyYawLimitDeg) {
            managedLeftYaw = managedHeadYaw - headOnlyYawLimitDeg;
            managedHeadYaw = headOnlyYawLimitDeg;
        } else if (managedHeadYaw < -headOnlyYawLimitDeg) {
            managedLeftYaw = managedHeadYaw + headOnlyYawLimitDeg;
            managedHeadYaw = -headOnlyYawLimitDeg;
        }

        // Upward and downward pitch are handled differently. Upward pitch is capped at the limit,
        // and only the part beyond limit plus extra becomes left pitch, so the range between them
        // is dropped. Downward pitch lets the head reach minus (limit plus extra). With
        // single-bone defaults (30 + 50), pitch 90 gives 30 and 10, pitch 60 gives 30 and 0, and
        // pitch -90 gives -80 and -10.
        if (managedPitch > headOnlyPitchLimitDeg) {
            if (managedPitch > headOnlyPitchLimitDeg + headOnlyExtraPitchDeg) {
                managedLeftPitch = managedPitch - headOnlyExtraPitchDeg - headOnlyPitchLimitDeg;
            }
            managedPitch = headOnlyPitchLimitDeg;
        } else if (managedPitch < -headOnlyPitchLimitDeg - headOnlyExtraPitchDeg) {
            managedLeftPitch = managedPitch + headOnlyPitchLimitDeg + headOnlyExtraPitchDeg;
            managedPitch = -headOnlyPitchLimitDeg - headOnlyExtraPitchDeg;
        }

        // Outside battle mode the body's yaw share is capped at the head yaw limit; in battle mode
        // it is not capped.
        if (!battle) {
            managedLeftYaw = clamp(managedLeftYaw, -headYawLimitDeg, headYawLimitDeg);
        }
        // The lower body takes at most lowerBodyYawLimitDeg of the body yaw: left yaw 20 with
        // limit 15 gives 15.
        float managedBodyYaw = clampMagnitude(managedLeftYaw, lowerBodyYawLimitDeg);
        float managedLowerBodyPitch = clamp(managedPitch, -lowerBodyPitchLimitDeg, lowerBodyPitchLimitDeg);
        // The arms take only leftover downward pitch.
        float managedArmPitch = managedLeftPitch < 0f ? managedLeftPitch : 0f;
        boolean swimElytraSpecial = swimElytraSpecialPitch && !singleBone && specialSwimElytraPitch;
        // Single-bone mode sends the overflow pitch to the upper body and the head's own share to
        // the head; otherwise the roles are swapped.
        float managedSpinePitch = singleBone ? managedLeftPitch : managedPitch;
        float managedHeadPitch = singleBone ? managedPitch : managedLeftPitch;
        // In this mode the total pitch is split by percentages. Head and arm roles also receive
        // the upper-body pitch, so they get the difference from the body percentage. With defaults
        // and a total of 40, the spine gets 12 and the head an extra 16, so it ends at 28 (70%).
        // The arms get an extra 12, ending at 24 (60%), plus the -70 base.
        if (swimElytraSpecial) {
            float totalPitch = managedPitch + managedLeftPitch;
            float bodyPitchPercent = clamp(swimElytraBodyPitchPercent * 0.01f, 0f, 1f);
            float headPitchPercent = clamp(swimElytraHeadPitchPercent * 0.01f, 0f, 1f);
            float armPitchPercent = clamp(swimElytraArmPitchPercent * 0.01f, 0f, 1f);
            managedSpinePitch = totalPitch * bodyPitchPercent;
            managedLowerBodyPitch = clamp(totalPitch * bodyPitchPercent,
                    -lowerBodyPitchLimitDeg, lowerBodyPitchLimitDeg);
            managedArmPitch = totalPitch * (armPitchPercent - bodyPitchPercent);
            managedHeadPitch = totalPitch * (headPitchPercent - bodyPitchPercent);
            if (swimElytraHandBasePitchDeg != 0f) {
                managedArmPitch += swimElytraHandBasePitchDeg;
            }
        }

        // A handle without a native buffer cannot be read, so it passes through.
        long inputPtr = inHandle.getHumanoidBufPtr();
        if (inputPtr == 0L) {
            outHumanoid = inHumanoid;
            return;
        }

        // The owned buffer is reused while the input pointer stays the same and replaced when it
        // changes. The old one is destroyed first so it is not leaked.
        if (ownedBufPtr == 0L || lastInputBufPtr != inputPtr) {
            if (ownedBufPtr != 0L) {
                DataFlowBridge.dfHumanoidBufferDestroy(ownedBufPtr);
            }
            ownedBufPtr = DataFlowBridge.dfHumanoidBufferClone(inputPtr);
            lastInputBufPtr = inputPtr;
        }

        // Rotations, t-pose rotations, active flags and positions come from the input buffer, not
        // the owned clone.
        DataFlowBridge.dfHumanoidBufferGetRotations(inputPtr, worldRot, tposeRot, active, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(inputPtr, pos, valid, ROLE_COUNT);
        // localRot starts from the input rotations; worldRot stays as read so the debug pass can
        // detect changed bones.
        System.arraycopy(worldRot, 0, localRot, 0, worldRot.length);

        // Pre-rotations multiply the offset on the left, turning each bone about fixed axes.
        buildYawPitchQuat(managedLeftYaw, bodyPitchSign * managedSpinePitch, quatTmp, 0);
        applyPreRotation(localRot, active, UPPER_BODY_MASK, quatTmp);

        // Single-bone mode rotates only the upper-body and head roles; lower-body and arm roles
        // keep their input rotation.
        if (!singleBone) {
            buildYawPitchQuat(managedBodyYaw, bodyPitchSign * managedLowerBodyPitch, quatTmp, 0);
            applyPreRotation(localRot, active, LOWER_BODY_MASK, quatTmp);

            if (Math.abs(managedArmPitch) > 0.0001f) {
                buildYawPitchQuat(0f, bodyPitchSign * managedArmPitch, quatTmp, 0);
                // Arm roles already hold the upper-body offset, and this one is multiplied on the
                // left of it.
                applyPreRotation(localRot, active, ARM_MASK, quatTmp);
            }
        }

        // The head offset is multiplied on the right, turning head roles about their own axes
        // after the upper-body offset has moved them.
        buildYawPitchQuat(managedHeadYaw, headPitchSign * managedHeadPitch, quatTmp, 0);
        applyPostRotation(localRot, active, HEAD_ONLY_MASK, quatTmp);

        // Debug dump of every active bone whose rotation was changed
        if (FrameBuffer.enabled) {
            String debugMotion = String.format("yaw:%.1fdeg,pitch:%.1fdeg,headYaw:%.1fdeg",
                    targetYaw, targetPitch, managedHeadYaw);
            for (int role = 0; role < ROLE_COUNT; role++) {
                if (active[role] == 0) continue;
                int qi = role << 2;
                // Exact float comparison: a role counts as changed only if any component differs.
                if (localRot[qi] == worldRot[qi] &&
                        localRot[qi + 1] == worldRot[qi + 1] &&
                        localRot[qi + 2] == worldRot[qi + 2] &&
                        localRot[qi + 3] == worldRot[qi + 3]) continue;

                // A role in several masks is labelled by the first match, in the order head, upper
                // body, lower body.
                String kind = HEAD_ONLY_MASK[role] ? "BodyInterp.head" :
                        UPPER_BODY_MASK[role] ? "BodyInterp.upperBody" :
                        LOWER_BODY_MASK[role] ? "BodyInterp.lowerBody" : "BodyInterp.other";
                int pi = role * 3;
                FrameBuffer.addContribution(role, kind, debugMotion, 1f,
                        localRot[qi], localRot[qi + 1], localRot[qi + 2], localRot[qi + 3],
                        pos[pi], pos[pi + 1], pos[pi + 2]);
            }
        }

        // Active flags are cleared first, so only roles active in the input are marked active in
        // the owned buffer. Positions are copied unchanged from the input.
        DataFlowBridge.dfHumanoidBufferClearActive(ownedBufPtr);
        for (int role = 0; role < ROLE_COUNT; role++) {
            if (active[role] != 0) {
                int qi = role << 2;
                int pi = role * 3;
                DataFlowBridge.dfHumanoidBufferSetTransform(ownedBufPtr, role,
                        localRot[qi], localRot[qi + 1], localRot[qi + 2], localRot[qi + 3],
                        pos[pi], pos[pi + 1], pos[pi + 2], 1);
            }
        }

        // A new handle is created each frame around the owned buffer, reusing the input's mapping
        // and model pointers and copying its root transform.
        HumanoidSkelHandle outHandle = new HumanoidSkelHandle(
                ownedBufPtr,
                inHandle.getBoneMapping(),
                inHandle.getPmxPtr(),
                inHandle.getBonesPtr());
        outHandle.setRootPosition(
                inHandle.getRootPosX(),
                inHandle.getRootPosY(),
                inHandle.getRootPosZ());
        outHandle.setRootRotation(
                inHandle.getRootRotX(),
                inHandle.getRootRotY(),
                inHandle.getRootRotZ(),
                inHandle.getRootRotW());
        // A NaN t-pose hips height on the input is not copied.
        if (!Float.isNaN(inHandle.getTposeHipsY())) {
            outHandle.setTposeHipsY(inHandle.getTposeHipsY());
        }
        ctx.put("mcBodyInterp.singleBone", singleBone);
        ctx.put("mcBodyInterp.battleMode", battle);
        ctx.put("mcBodyInterp.firstPersonView", firstPersonView);
        ctx.put("mcBodyInterp.bodyPitchSign", bodyPitchSign);
        ctx.put("mcBodyInterp.headPitchSign", headPitchSign);
        ctx.put("mcBodyInterp.headYawDeg", managedHeadYaw);
        ctx.put("mcBodyInterp.leftYawDeg", managedLeftYaw);
        // headPitchDeg and leftPitchDeg are the split before the swim/elytra percentages; the
        // "*AppliedDeg" keys hold the pitches actually used.
        ctx.put("mcBodyInterp.headPitchDeg", managedPitch);
        ctx.put("mcBodyInterp.leftPitchDeg", managedLeftPitch);
        ctx.put("mcBodyInterp.swimElytraHandBasePitchDeg", swimElytraHandBasePitchDeg);
        ctx.put("mcBodyInterp.specialSwimElytraPitch", swimElytraSpecial);
        ctx.put("mcBodyInterp.swimmingBodyPose", swimmingBodyPose);
        ctx.put("mcBodyInterp.bodyState", bodyState);
        ctx.put("mcBodyInterp.bodyLayerState", bodyLayerState);
        ctx.put("mcBodyInterp.upperBodyPitchAppliedDeg", managedSpinePitch);
        ctx.put("mcBodyInterp.lowerBodyPitchAppliedDeg", managedLowerBodyPitch);
        ctx.put("mcBodyInterp.armPitchAppliedDeg", managedArmPitch);
        ctx.put("mcBodyInterp.headPitchAppliedDeg", managedHeadPitch);
        ctx.put("mcBodyInterp.gestureFreeCamActive", gestureFreeCam);
        ctx.put("mcBodyInterp.gestureUpperBodyOnly", gestureUpperOnly);
        outHumanoid = outHandle;
    }

    /**
     * Frees the owned native buffer and resets the input tracker, so a later execute clones again.
     */
    @Override
    public void destroy() {
        if (ownedBufPtr != 0L) {
            DataFlowBridge.dfHumanoidBufferDestroy(ownedBufPtr);
            ownedBufPtr = 0L;
        }
        lastInputBufPtr = 0L;
    }

    /**
     * Any non-Number value, null included, yields the default.
     */
    private static float numberInput(Object value, float defaultValue) {
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    private static boolean booleanInput(Object value, boolean defaultValue) {
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * A missing key or a non-Boolean value yields the default.
     */
    private static boolean contextBoolean(FrameContext ctx, String key, boolean defaultValue) {
        Object value = ctx.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * Left-multiplies quatTmp into each active, masked role (quatTmp times rotation) and
     * renormalizes in place.
     */
    private static void applyPreRotation(float[] localRot, int[] active, boolean[] mask, float[] quatTmp) {
        for (int role = 0; role < ROLE_COUNT; role++) {
            if (active[role] == 0 || !mask[role]) continue;
            int qi = role << 2;
            quatMul(quatTmp[0], quatTmp[1], quatTmp[2], quatTmp[3],
                    localRot[qi], localRot[qi + 1], localRot[qi + 2], localRot[qi + 3],
                    localRot, qi);
            normalizeQuat(localRot, qi);
        }
    }

    /**
     * Right-multiplies quatTmp into each active, masked role (rotation times quatTmp) and
     * renormalizes in place.
     */
    private static void applyPostRotation(float[] localRot, int[] active, boolean[] mask, float[] quatTmp) {
        for (int role = 0; role < ROLE_COUNT; role++) {
            if (active[role] == 0 || !mask[role]) continue;
            int qi = role << 2;
            quatMul(localRot[qi], localRot[qi + 1], localRot[qi + 2], localRot[qi + 3],
                    quatTmp[0], quatTmp[1], quatTmp[2], quatTmp[3],
                    localRot, qi);
            normalizeQuat(localRot, qi);
        }
    }

    /**
     * Builds a yaw rotation about Y times a pitch rotation about X, with the pitch negated.
     * Example: yaw 0 and pitch 90 give half-angle -45 degrees, which is (-0.7071, 0, 0, 0.7071).
     */
    private static void buildYawPitchQuat(float yawDeg, float pitchDeg, float[] out, int dstOffset) {
        float yawRad = (float) Math.toRadians(yawDeg);
        float pitchRad = (float) Math.toRadians(-pitchDeg);

        float shy = (float) Math.sin(0.5f * yawRad);
        float chy = (float) Math.cos(0.5f * yawRad);
        float shp = (float) Math.sin(0.5f * pitchRad);
        float chp = (float) Math.cos(0.5f * pitchRad);

        quatMul(0f, shy, 0f, chy, shp, 0f, 0f, chp, out, dstOffset);
        normalizeQuat(out, dstOffset);
    }

    /**
     * Shifts by whole turns into [-180, 180]: 200 becomes -160 and -540 becomes -180.
     */
    private static float normalizeDegrees(float degrees) {
        while (degrees > 180f) degrees -= 360f;
        while (degrees < -180f) degrees += 360f;
        return degrees;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampMagnitude(float value, float maxMagnitude) {
        return clamp(value, -maxMagnitude, maxMagnitude);
    }

    /**
     * True for the "swim", "swimming" and "elytra" states.
     */
    private static boolean isSwimElytraState(String bodyState) {
        return "swim".equals(bodyState) || "swimming".equals(bodyState) || "elytra".equals(bodyState);
    }

    /**
     * Hamilton product a times b written to out at dstOffset. All inputs are passed by value, so
     * out may overlap either operand.
     */
    private static void quatMul(float ax, float ay, float az, float aw,
                                float bx, float by, float bz, float bw,
                                float[] out, int dstOffset) {
        out[dstOffset] = aw * bx + ax * bw + ay * bz - az * by;
        out[dstOffset + 1] = aw * by - ax * bz + ay * bw + az * bx;
        out[dstOffset + 2] = aw * bz + ax * by - ay * bx + az * bw;
        out[dstOffset + 3] = aw * bw - ax * bx - ay * by - az * bz;
    }

    private static void normalizeQuat(float[] q, int offset) {
        float x = q[offset];
        float y = q[offset + 1];
        float z = q[offset + 2];
        float w = q[offset + 3];
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        // A near-zero length becomes the identity rotation instead of dividing by zero.
        if (len <= 1e-8f) {
            q[offset] = 0f;
            q[offset + 1] = 0f;
            q[offset + 2] = 0f;
            q[offset + 3] = 1f;
            return;
        }
        float inv = 1f / len;
        q[offset] = x * inv;
        q[offset + 1] = y * inv;
        q[offset + 2] = z * inv;
        q[offset + 3] = w * inv;
    }

    /**
     * Role indices outside 0 to ROLE_COUNT - 1 are ignored.
     */
    private static boolean[] buildMask(int... roles) {
        boolean[] mask = new boolean[ROLE_COUNT];
        for (int role : roles) {
            if (role >= 0 && role < ROLE_COUNT) {
                mask[role] = true;
            }
        }
        return mask;
    }

    /**
     * Adds every role from 23 to the last to the explicitly listed ones.
     */
    private static boolean[] buildUpperBodyMask() {
        boolean[] mask = buildMask(2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 21, 22);
        for (int role = 23; role < ROLE_COUNT; role++) {
            mask[role] = true;
        }
        return mask;
    }

    private static boolean[] buildLowerBodyMask() {
        return buildMask(1, 13, 14, 15, 16, 17, 18, 19, 20);
    }

    private static boolean[] buildHeadOnlyMask() {
        return buildMask(5, 6, 23, 24, 25);
    }

    /**
     * Covers roles 7 to 12, 21, 22 and 26 to 55.
     */
    private static boolean[] buildArmMask() {
        return buildMask(21, 7, 8, 9, 26, 27, 28, 29, 30, 31, 32, 33,
                34, 35, 36, 37, 38, 39, 40,
                22, 10, 11, 12, 41, 42, 43, 44, 45, 46, 47, 48, 49,
                50, 51, 52, 53, 54, 55);
    }
}
