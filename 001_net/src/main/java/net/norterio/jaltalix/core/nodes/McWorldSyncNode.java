/*
 * Rebuilds each frame's humanoid skeleton handle so its root takes an externally injected position
 * and rotation instead of its own. setRootTransform stores the transform in volatile fields, and
 * execute reads them, then adds rootYOffset, a motion-matching Y bias weighted by
 * anim.bodyMmFraction, and the FK centre delta. When mmAdaptiveClipBias is on,
 * resolveMmAdaptiveBias keeps running averages of support-foot height per model, per clip and per
 * subject, but only on frames that pass shouldLearnMmBias. The clip or subject average minus the
 * model average gives a clamped per-clip correction, and the bias values are written back into the
 * frame context.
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

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Quaternionf;

/**
 * MC World Sync — applies the injected world transform to the HumanoidSkel root.
 *
 * <p>Copies the incoming humanoid skeleton handle and sets its root position
 * and rotation from the injected offset/rotation, {@code rootYOffset}, the
 * (optionally adaptive) MM root Y bias and the FK centre Y delta.
 *
 * <h3>Context reads</h3>
 * <ul>
 *   <li>pmxScale — PMX-to-metre scale (default 0.08).</li>
 *   <li>anim.bodyMmFraction — weight of the MM root Y bias.</li>
 *   <li>anim.bodyFkFraction — fkCenterYDelta is applied only when &gt; 0.</li>
 *   <li>fkCenterYDelta — root Y delta in PMX units.</li>
 * </ul>
 */
@NodeInfo(name = "MC World Sync", category = "Control")
public class McWorldSyncNode extends Node {

    /**
     * Each role owns three consecutive floats in the position arrays, so role r's Y component sits
     * at r*3+1.
     */
    private static final int ROLE_HIPS = 1, ROLE_LEFT_FOOT = 15, ROLE_RIGHT_FOOT = 19, ROLE_COUNT = 56;

    /**
     * Matches the first "subject" plus digits inside a clip key, so clips sharing that token can
     * share one learned average.
     */
    private static final Pattern SUBJECT_PATTERN =
            Pattern.compile("subject\\d+", Pattern.CASE_INSENSITIVE);

    /**
     * Learned clip corrections are clamped to ±0.15 m.
     */
    private static final float MM_CLIP_BIAS_MAX = 0.15f;

    /**
     * The model reference average moves slowly (2% per sample), while the clip and subject
     * averages use 8%, so per-clip offsets are measured against a steadier baseline.
     */
    private static final float MM_CLIP_BIAS_REF_ALPHA = 0.02f;

    private static final float MM_CLIP_BIAS_KEY_ALPHA = 0.08f;

    /**
     * A clip or subject average needs at least this many samples before it yields a bias, so a few
     * early frames cannot swing the root.
     */
    private static final int MM_CLIP_BIAS_MIN_SAMPLES = 8;

    /**
     * Learning only happens while the slower foot's feature speed is at or below this, so the
     * support foot is roughly planted.
     */
    private static final float MM_CONTACT_SPEED_MAX = 0.35f;

    /**
     * Learning requires motion matching to drive at least 85% of the body.
     */
    private static final float MM_DOMINANT_FRACTION = 0.85f;

    // ── IO ────────────────────────────────────────────────────────────────────

    /** Input humanoid skeleton. */
    @In("HumanoidSkel")
    public Object inHumanoid;

    /** Humanoid skeleton with root overridden when applicable. */
    @Out("HumanoidSkel")
    public Object outHumanoid;

    // ── Injected root transform ──────────────────────────────────────────────
    // Defaults: identity quaternion + zero offset.
    private volatile float injRootRotX = 0f, injRootRotY = 0f, injRootRotZ = 0f, injRootRotW = 1f;
    /**
     * Written by setRootTransform and read field by field on each execute.
     */
    private volatile float injRootOffX = 0f, injRootOffY = 0f, injRootOffZ = 0f;

    /**
     * Set only once resolveHipsY returns a non-NaN value, so resolution is retried on every frame
     * until it succeeds.
     */
    private transient float cachedHipsYMeters = Float.NaN;

    // Extra root Y offset added to the injected Y offset.
    public float rootYOffset = 0.0f;

    // Constant root Y bias, weighted by anim.bodyMmFraction.
    @Param(value = "MM Root Bias Y", min = -0.3f, max = 0.3f)
    public float mmRootBiasY = -0.08f;

    /**
     * When true, adds a per-clip correction to the MM root Y bias, learned from the
     * support-foot height relative to the model's average during mostly-MM
     * grounded locomotion.
     */
    @Param("MM Adaptive Clip Bias")
    public boolean mmAdaptiveClipBias = true;

    // Diagnostic counter — logs the first 5 frames.
    private transient int diagCount = 0;

    /**
     * Scratch buffers reused by readSupportFootY to avoid a per-frame allocation; resolveHipsY
     * allocates its own.
     */
    private final transient float[] rolePositions = new float[ROLE_COUNT * 3];

    private final transient int[] roleValid = new int[ROLE_COUNT];

    // ── Adaptive MM clip - subject bias persistence ────────────────────────
    private final transient Map<String, RunningAverage> mmClipSupportY =
            new HashMap<>();
    /**
     * Keyed by "model|subject" and used as the fallback when the exact clip average has too few
     * samples.
     */
    private final transient Map<String, RunningAverage> mmSubjectSupportY =
            new HashMap<>();
    /**
     * Keyed by the normalized model path alone; it is the baseline that clip and subject averages
     * are compared against.
     */
    private final transient Map<String, RunningAverage> mmModelSupportReferenceY =
            new HashMap<>();

    // Last logged clip key, to reduce log spam
    private transient String lastMmBiasClipKey = "";

    /**
     * Sets the root transform for subsequent frames.
     */
    public void setRootTransform(float rotX, float rotY, float rotZ, float rotW,
                                  float offX, float offY, float offZ) {

        // Components are stored unnormalized; execute normalizes the rotation or replaces a
        // near-zero one with identity.
        injRootRotX = rotX;
        injRootRotY = rotY;
        injRootRotZ = rotZ;
        injRootRotW = rotW;
        injRootOffX = offX;
        injRootOffY = offY;
        injRootOffZ = offZ;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Anything that is not a valid handle passes through unchanged, so downstream nodes still
        // get their input.
        if (!(inHumanoid instanceof HumanoidSkelHandle skel) || !skel.isValid()) {
            outHumanoid = inHumanoid;
            return;
        }

        float hipsX  = skel.getRootPosX();

        float hipsY  = skel.getRootPosY();

        float hipsZ  = skel.getRootPosZ();

        Object csObj = ctx.get("pmxScale");
        // A missing or non-numeric scale falls back to 0.08 PMX units per metre.
        float pmxScale = (csObj instanceof Number n) ? n.floatValue() : 0.08f;

        float hipsYMeters = cachedHipsYMeters;

        if (Float.isNaN(hipsYMeters)) {
            float resolved = resolveHipsY(skel, pmxScale);
            if (!Float.isNaN(resolved)) {
                hipsYMeters = resolved; cachedHipsYMeters = resolved;
            }
        }

        // If no hips height can be resolved yet, the skeleton is forwarded without the injected
        // root.
        if (Float.isNaN(hipsYMeters)) { outHumanoid = skel; return; }

        // ── Root transform and injected offsets ──────────────────────────────────
        // bodyMmFraction blends the constant rootBiasY in once MM playback starts.

        float outRootX = injRootOffX, outRootZ = injRootOffZ;

        // The skeleton's own root position is not kept; the injected offset replaces it.
        float outRootY = rootYOffset + injRootOffY;

        Object bodyMmFracObj = ctx.get("anim.bodyMmFraction");
        float bodyMmFraction = (bodyMmFracObj instanceof Number nMm) ? Math.max(0f, Math.min(1f, nMm.floatValue())) : 0f;
        float adaptiveRootBiasY = 0f;

        // The adaptive term is only added while the constant bias is non-zero. Example: offY 1.0,
        // bias -0.08, adaptive 0.02, fraction 0.5 gives 1.0 + (-0.06 × 0.5) = 0.97.
        if (bodyMmFraction > 1e-3f && Math.abs(mmRootBiasY) > 1e-5f) {
            if (mmAdaptiveClipBias) {
                adaptiveRootBiasY = resolveMmAdaptiveBias(ctx, skel, pmxScale, bodyMmFraction);
            }

            outRootY += (mmRootBiasY + adaptiveRootBiasY) * bodyMmFraction;
        }

        // Both values are published every frame, even when the bias was not applied; the total
        // then reflects an adaptive part of 0.
        ctx.put("anim.mmAdaptiveRootBiasY", adaptiveRootBiasY);

        ctx.put("anim.mmRootBiasTotalY", mmRootBiasY + adaptiveRootBiasY);

        // FK centre Y delta (PMX units), applied while the FK fraction is active.
        Object fkCenterDeltaObj2 = ctx.get("fkCenterYDelta");

        Object bodyFkObj  = ctx.get("anim.bodyFkFraction");
        float bodyFkFrac2 = (bodyFkObj instanceof Number nFk) ? Math.max(0f, Math.min(1f, nFk.floatValue())) : 0f;

        boolean fwdPassActive = (bodyFkFrac2 > 1e-3f);

        // The delta is in PMX units, so 2.0 with scale 0.08 raises the root by 0.16 m.
        if (fwdPassActive && fkCenterDeltaObj2 instanceof Number n)
            outRootY += n.floatValue() * pmxScale;

        if (diagCount < 5) {
            float diagCenterY = fkCenterDeltaObj2 instanceof Number dn ? dn.floatValue() : 0f;

            System.out.printf("[McWorldSync] frame=%d rootOff=(%.4f, %.4f, %.4f) mmFrac=%.3f mmBias=%.4f mmClipBias=%.4f fkFrac=%.3f fkCenterYDelta=%.4f(PMX) preRoot=(%.4f, %.4f, %.4f)%n",
                diagCount, outRootX, outRootY, outRootZ, bodyMmFraction, mmRootBiasY, adaptiveRootBiasY,
                bodyFkFrac2, diagCenterY, hipsX, hipsY, hipsZ);

            diagCount++;
        }

        // Built on the same native buffer, mapping and PMX pointers as the input; copyRootFrom
        // then seeds the root before it is overridden.
        HumanoidSkelHandle outHR =
            new HumanoidSkelHandle(skel.getHumanoidBufPtr(), skel.getBoneMapping(), skel.getPmxPtr(), skel.getBonesPtr());

        outHR.copyRootFrom(skel);

        // The T-pose hips height is carried over only when known, so a NaN does not overwrite the
        // new handle's value.
        if (!Float.isNaN(skel.getTposeHipsY())) {
            outHR.setTposeHipsY(skel.getTposeHipsY());
        }
        outHR.setRootPosition(outRootX, outRootY, outRootZ);

        Quaternionf rootRot =
                new Quaternionf(injRootRotX, injRootRotY, injRootRotZ, injRootRotW);

        // A near-zero quaternion cannot be normalized, so it falls back to identity; otherwise
        // normalizing keeps a scaled input from distorting the root.
        if (rootRot.lengthSquared() < 1e-8f) {
            rootRot.identity();
        } else {
            rootRot.normalize();
        }
        // Always apply root rotation, even if it is identity.
        outHR.setRootRotation(rootRot.x, rootRot.y, rootRot.z, rootRot.w);

        outHumanoid = outHR;
    }

    /**
     * Prefers the skeleton's T-pose hips height and otherwise reads the live hips position from
     * the native buffer, converting either to metres; it returns NaN when neither is usable.
     */
    private float resolveHipsY(HumanoidSkelHandle skel, float pmxScale) {
        float tposeHipsY = skel.getTposeHipsY();
        if (!Float.isNaN(tposeHipsY)) return tposeHipsY * pmxScale;

        long humanoidBuffer = skel.getHumanoidBufPtr();
        if (humanoidBuffer != 0L) {
            float[] pos = new float[ROLE_COUNT * 3];
            int[] valid = new int[ROLE_COUNT];
            DataFlowBridge.dfHumanoidBufferGetPositions(humanoidBuffer, pos, valid, ROLE_COUNT);
            if (valid[ROLE_HIPS] != 0 && !Float.isNaN(pos[ROLE_HIPS * 3 + 1])) {
                float hipsY = pos[ROLE_HIPS * 3 + 1];
                // A hips height within 0.01 of zero is treated as unresolved rather than as a real
                // height.
                if (Math.abs(hipsY) > 0.01f) return hipsY * pmxScale;
            }
        }

        return Float.NaN;
    }

    /**
     * Learns from this frame when allowed, then looks up the bias: the clip average first, then
     * the subject average, and 0 if neither has enough samples.
     */
    private float resolveMmAdaptiveBias(FrameContext ctx, HumanoidSkelHandle skel, float pmxScale, float bodyMmFraction) {
        String modelKey = normalizeModelKey(ctx.get("pmxModelPath"));
        String clipKey  = extractMmClipKey(ctx.get("mm3MatchInfo"));
        // Without a clip key there is nothing to learn or look up, so no adaptive bias applies.
        if (clipKey == null || clipKey.isBlank()) return 0f;

        String subjectKey = extractSubjectKey(clipKey);
        String scopedClipKey = scopedKey(modelKey, clipKey);
        String scopedSubjectKey = scopedKey(modelKey, subjectKey);

        if (shouldLearnMmBias(ctx, bodyMmFraction)) {
            float supportY = readSupportFootY(skel, pmxScale, ctx);
            if (!Float.isNaN(supportY)) {
                updateAverage(mmModelSupportReferenceY, modelKey, supportY, MM_CLIP_BIAS_REF_ALPHA);
                updateAverage(mmClipSupportY, scopedClipKey, supportY, MM_CLIP_BIAS_KEY_ALPHA);
                // Clip keys without a subject token get no subject average.
                if (scopedSubjectKey != null) {
                    updateAverage(mmSubjectSupportY, scopedSubjectKey, supportY, MM_CLIP_BIAS_KEY_ALPHA);
                }
            }
        }

        RunningAverage modelAvg = mmModelSupportReferenceY.get(modelKey);
        float modelRefSupportY = getAverageValue(modelAvg);
        float biasY = computeBiasFromAverage(modelRefSupportY, mmClipSupportY.get(scopedClipKey));
        if (Float.isNaN(biasY)) {
            biasY = computeBiasFromAverage(modelRefSupportY,
                    scopedSubjectKey != null ? mmSubjectSupportY.get(scopedSubjectKey) : null);
        }

        if (Float.isNaN(biasY)) biasY = 0f;

        // Logging happens only when the clip changes and the bias exceeds 1 cm; a clip with a
        // smaller bias does not update lastMmBiasClipKey.
        if (!scopedClipKey.equals(lastMmBiasClipKey) && Math.abs(biasY) > 0.01f) {
            System.out.printf("[McWorldSync] MM adaptive clip bias: %s -> %.4f m%s [%s]%n", clipKey, biasY,
                 subjectKey != null ? " (" + subjectKey + ")" : "", shortModelName(modelKey));

            lastMmBiasClipKey = scopedClipKey;
        }

        return biasY;
    }

    /**
     * Accepts only grounded, MM-dominant frames with a slow support foot. A missing mc.onGround
     * counts as grounded, missing movement flags count as false, and a missing search tag does not
     * block learning.
     */
    private boolean shouldLearnMmBias(FrameContext ctx, float bodyMmFraction) {
        if (bodyMmFraction < MM_DOMINANT_FRACTION) return false;
        if (!ctxBool(ctx, "mc.onGround", true)) return false;
        if (ctxBool(ctx, "mc.airborne", false)
            || ctxBool(ctx, "mc.swimming", false)
            || ctxBool(ctx, "mc.swimPaddling", false)
            || ctxBool(ctx, "mc.elytra", false)
            || ctxBool(ctx, "mc.flying", false)
            || ctxBool(ctx, "mc.sleeping", false)
            || ctxBool(ctx, "mc.riding", false)) {
            return false;
        }

        Object searchTagObj = ctx.get("mc.searchTag");
        // A tag that is present must be "locomotion", ignoring case.
        if (searchTagObj instanceof String s && !"locomotion".equalsIgnoreCase(s)) {
            return false;
        }

        float supportSpeed = readSupportFootSpeed(ctx);
        // Without pose features the speed is NaN, which blocks learning.
        return !Float.isNaN(supportSpeed) && supportSpeed <= MM_CONTACT_SPEED_MAX;
    }

    /**
     * Picks the planted foot's height in metres: with features it takes the clearly slower foot,
     * otherwise the lower one. Example: speeds 0.10 and 0.20 pick left (0.12 < 0.20); speeds 0.10
     * and 0.11 fall through to the lower Y.
     */
    private float readSupportFootY(HumanoidSkelHandle skel, float pmxScale, FrameContext ctx) {
        long humanoidBuffer = skel.getHumanoidBufPtr();
        if (humanoidBuffer == 0L) return Float.NaN;

        DataFlowBridge.dfHumanoidBufferGetPositions(humanoidBuffer, rolePositions, roleValid, ROLE_COUNT);

        float leftY  = (roleValid[ROLE_LEFT_FOOT]  != 0) ? rolePositions[ROLE_LEFT_FOOT  * 3 + 1] * pmxScale : Float.NaN;
        float rightY = (roleValid[ROLE_RIGHT_FOOT] != 0) ? rolePositions[ROLE_RIGHT_FOOT * 3 + 1] * pmxScale : Float.NaN;
        // With neither foot valid there is no sample, and the caller skips the update.
        if (Float.isNaN(leftY) && Float.isNaN(rightY)) return Float.NaN;

        Object featObj = ctx.get("mm3PoseFeatures");

        // Features 6–8 and 9–11 are read as left and right foot velocity vectors, so at least 12
        // entries are required.
        float[] features = (featObj instanceof float[] arr && arr.length >= 12) ? arr : null;
        if (features == null) {
            if (!Float.isNaN(leftY) && !Float.isNaN(rightY)) return Math.min(leftY, rightY);
            return Float.isNaN(leftY) ? rightY : leftY;
        }

        float leftSpeed  = vec3Length(features[6], features[7],  features[8]);
        float rightSpeed = vec3Length(features[9], features[10], features[11]);
        if (Float.isNaN(leftY)) return rightY;
        if (Float.isNaN(rightY)) return leftY;
        if (leftSpeed  + 0.02f < rightSpeed) return leftY;
        if (rightSpeed + 0.02f < leftSpeed)  return rightY;
        return leftY <= rightY ? leftY : rightY;
    }

    /**
     * Returns the slower foot's speed, standing for the support foot.
     */
    private float readSupportFootSpeed(FrameContext ctx) {
        Object featObj = ctx.get("mm3PoseFeatures");
        float[] features = (featObj instanceof float[] arr && arr.length >= 12) ? arr : null;
        if (features == null) return Float.NaN;

        return Math.min(
            vec3Length(features[6], features[7], features[8]),
            vec3Length(features[9], features[10], features[11]));
    }

    private static float vec3Length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static boolean ctxBool(FrameContext ctx, String key, boolean fallback) {
        Object obj = ctx.get(key);
        return (obj instanceof Boolean value) ? value : fallback;
    }

    /**
     * Exponential moving average that starts from the first sample; samples counts every add and
     * is what gates use via MM_CLIP_BIAS_MIN_SAMPLES.
     */
    static final class RunningAverage {
        float value = Float.NaN;
        int   samples = 0;
        void add(float sample, float alpha) {
            value   = updateAverage(value, sample, alpha);
            samples++;
        }
    }

    /**
     * Example: prev 0.10, sample 0.20, alpha 0.08 gives 0.108; a NaN prev takes the sample
     * directly.
     */
    static float updateAverage(float prev, float sample, float alpha) {
        return Float.isNaN(prev) ? sample : (prev + alpha * (sample - prev));
    }

    private static void updateAverage(Map<String, RunningAverage> map,
                                      String key, float sample, float alpha) {
        // Null or blank keys are ignored, so unscoped clips never create entries.
        if (key == null || key.isBlank()) return;
        map.computeIfAbsent(key, k -> new RunningAverage()).add(sample, alpha);
    }

    /**
     * Positive when the clip's support foot sits below the model reference, so the root is raised.
     * Example: reference 0.05, clip 0.12 gives -0.07; reference 0.30, clip 0.0 clamps to 0.15.
     */
    private float computeBiasFromAverage(float modelRefY, RunningAverage avg) {
        if (avg == null || avg.samples < MM_CLIP_BIAS_MIN_SAMPLES || Float.isNaN(modelRefY)) {
            return Float.NaN;
        }
        return clamp(modelRefY - avg.value, -MM_CLIP_BIAS_MAX, MM_CLIP_BIAS_MAX);
    }

    private static float getAverageValue(RunningAverage avg) {
        return avg != null ? avg.value : Float.NaN;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The clip key is the text before the first " | ", trimmed and lowercased. Example: "Walk_A |
     * score" gives "walk_a". A missing separator, or one at index 0, yields null.
     */
    private static String extractMmClipKey(Object matchInfoObj) {
        if (!(matchInfoObj instanceof String matchInfo)) return null;
        int sep = matchInfo.indexOf(" | ");
        if (sep <= 0) return null;
        return matchInfo.substring(0, sep).trim().toLowerCase(Locale.ROOT);
    }

    private static String extractSubjectKey(String clipKey) {
        if (clipKey == null || clipKey.isBlank()) return null;
        Matcher matcher = SUBJECT_PATTERN.matcher(clipKey);
        if (!matcher.find()) return null;
        return matcher.group().toLowerCase(Locale.ROOT);
    }

    /**
     * Absolute, normalized and lowercased, so different spellings of one path share averages; if
     * Path.of rejects the string, the trimmed lowercase text is used instead.
     */
    private static String normalizeModelKey(Object modelPathObj) {
        if (!(modelPathObj instanceof String modelPath) || modelPath.isBlank()) {
            return "<unknown-model>";
        }
        try {
            return Path.of(modelPath).toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return modelPath.trim().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Prefixing the model key keeps learned heights separate per model for the same clip name.
     */
    private static String scopedKey(String modelKey, String clipKey) {
        if (clipKey == null || clipKey.isBlank()) return null;
        return modelKey + "|" + clipKey;
    }

    private static String shortModelName(String modelKey) {
        if (modelKey == null || modelKey.isBlank()) return "<unknown-model>";
        // Handles both separator styles. Example: "c:\models\a.pmx" gives "a.pmx".
        int slash = Math.max(modelKey.lastIndexOf('/'), modelKey.lastIndexOf('\\'));
        return slash >= 0 ? modelKey.substring(slash + 1) : modelKey;
    }
}
