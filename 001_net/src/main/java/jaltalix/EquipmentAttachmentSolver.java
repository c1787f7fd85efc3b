/*
 * Each frame, this class reads equipment attachment inputs from the pipeline's FrameContext,
 * filters them to valid entries and passes them to AttachmentSolver.prepare, keeping the returned
 * layers in preparedResults. lastFrameSerial makes repeated update calls with the same serial do
 * no work. The AttachmentSolver is created lazily, only once a frame brings descriptors or poses,
 * and lives until release frees its model instances. Each solved frame is bracketed by
 * FrameRecorder.beginFrame and commitFrame, and the commit runs even if prepare throws.
 */
package jaltalix;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.nodes.model.MeshHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norterio.jaltalix.core.GraphPipelineManager;

public final class EquipmentAttachmentSolver {
    private static final boolean DEBUG = false;

    private final Map<String, String> stringProperties = new HashMap<>();
    /**
     * Null until the first frame with descriptors or poses; its instances map owns the model
     * instances that release must free.
     */
    private AttachmentSolver solverState;
    /**
     * Layers from the last successful prepare; empty after clearState, after release, or after a
     * frame with no descriptors or poses.
     */
    List<AttachmentSolver.ModelLayer> preparedResults = List.of();
    /**
     * Long.MIN_VALUE marks "no frame handled yet", so the first update with any other serial
     * always runs.
     */
    long lastFrameSerial = Long.MIN_VALUE;

    private void resetFrameSerial() {
        lastFrameSerial = Long.MIN_VALUE;
    }

    /**
     * Keeps solverState but forgets results and the serial, so the next update recomputes even
     * when its serial matches the last one.
     */
    public final void clearState() {
        preparedResults = List.of();
        lastFrameSerial = Long.MIN_VALUE;
    }

    /**
     * Each instance is released before the map is cleared and the solver dropped; clearState then
     * resets the results and the serial.
     */
    public final void release() {
        if (solverState != null) {
            for (AttachmentSolver.ModelInstance instance : solverState.instances.values()) {
                instance.release();
            }
            solverState.instances.clear();
            solverState = null;
        }
        clearState();
    }

    private void destroy() {
        release();
    }

    public final void update(long frameSerial, GraphPipelineManager pipelineManager, AttachmentWorld textureManager) {
        // A missing pipeline always tears everything down. The serial is still recorded, so after
        // update(5, null, ...) a call to update(5, manager, ...) returns early and leaves
        // preparedResults empty.
        if (pipelineManager == null) {
            release();
            lastFrameSerial = frameSerial;
            return;
        }

        // A repeated serial keeps the results from the earlier call.
        if (lastFrameSerial == frameSerial) {
            return;
        }

        FrameContext frameContext = pipelineManager.getFrameContext();

        List<AttachmentDescriptor> descriptors;
        // With no FrameContext, all three lists end up empty and the read helpers return their
        // defaults.
        Object descriptorsObj = frameContext != null ? frameContext.get("equipmentAttachmentDescriptors") : null;
        // A missing value, a non-list value or an empty list all give List.of(). Otherwise,
        // entries of another type or failing isValid are dropped: [valid, "x", invalid] yields one
        // descriptor in an immutable copy.
        if (!(descriptorsObj instanceof List<?> descriptorList) || descriptorList.isEmpty()) {
            descriptors = List.of();
        } else {
            List<AttachmentDescriptor> list = new ArrayList<>(descriptorList.size());
            for (Object item : descriptorList) {
                if (item instanceof AttachmentDescriptor descriptor && descriptor.isValid()) {
                    list.add(descriptor);
                }
            }
            descriptors = list.isEmpty() ? List.of() : List.copyOf(list);
        }

        List<AttachedItem> itemPoses;
        // Filtered the same way as the descriptors: only valid AttachedItem entries are kept.
        Object posesObj = frameContext != null ? frameContext.get("equipmentAttachmentPoses") : null;
        if (!(posesObj instanceof List<?> posesList) || posesList.isEmpty()) {
            itemPoses = List.of();
        } else {
            List<AttachedItem> list = new ArrayList<>(posesList.size());
            for (Object item : posesList) {
                if (item instanceof AttachedItem pose && pose.isValid()) {
                    list.add(pose);
                }
            }
            itemPoses = list.isEmpty() ? List.of() : List.copyOf(list);
        }

        List<AttachmentMotionClip> motionClips;
        // Motion clips are filtered the same way, but they alone never cause a solver to be
        // created.
        Object clipsObj = frameContext != null ? frameContext.get("equipmentAttachmentMotionClips") : null;
        if (!(clipsObj instanceof List<?> clipsList) || clipsList.isEmpty()) {
            motionClips = List.of();
        } else {
            List<AttachmentMotionClip> list = new ArrayList<>(clipsList.size());
            for (Object item : clipsList) {
                if (item instanceof AttachmentMotionClip clip && clip.isValid()) {
                    list.add(clip);
                }
            }
            motionClips = list.isEmpty() ? List.of() : List.copyOf(list);
        }

        // Returns "" when the key is absent or holds a non-String.
        String baseModelPath = readString(frameContext, "equipmentAttachmentBaseModelPath");

        // Diagnostic summary; built but not logged.
        String frameSummary = "frameSerial=" + frameSerial
                + " baseModel=" + baseModelPath
                + " descriptorCount=" + descriptors.size()
                + " descriptors=" + describeDescriptors(descriptors)
                + " poseCount=" + itemPoses.size()
                + " poses=" + describePoses(itemPoses)
                + " motionClipCount=" + motionClips.size();

        if (solverState == null) {
            // With no solver and nothing to attach, no solver is built. The frame is still
            // recorded when a context exists, and the results are cleared.
            if (descriptors.isEmpty() && itemPoses.isEmpty()) {
                if (frameContext != null) {
                    // The long frame id is narrowed to int by the cast, so values outside the int
                    // range wrap.
                    FrameRecorder.beginFrame(
                            frameSerial,
                            (int) readLong(frameContext, "physicsDebugFrameId"),
                            readDouble(frameContext, "csm.snapshotTotalTime"),
                            readFloat(frameContext, "csm.snapshotDt"),
                            readString(frameContext, "equipmentAttachmentBaseModelPath")
                    );
                    FrameRecorder.commitFrame();
                }
                preparedResults = List.of();
                lastFrameSerial = frameSerial;
                return;
            }
            // Created once and reused by later frames until release drops it.
            solverState = new AttachmentSolver();
        }

        // A missing active mesh sends 0L as the morphs pointer.
        MeshHandle renderMesh = pipelineManager.getActiveRenderMeshHandle();
        // frameContext can be null here too; the read helpers then supply 0 and "" rather than
        // failing.
        FrameRecorder.beginFrame(
                frameSerial,
                (int) readLong(frameContext, "physicsDebugFrameId"),
                readDouble(frameContext, "csm.snapshotTotalTime"),
                readFloat(frameContext, "csm.snapshotDt"),
                readString(frameContext, "equipmentAttachmentBaseModelPath")
        );
        // If prepare throws, preparedResults keeps its previous value and lastFrameSerial is not
        // advanced, so a later call with the same serial tries again.
        try {
            preparedResults = solverState.prepare(
                    readLong(frameContext, "equipmentAttachmentBasePmxPtr"),
                    readLong(frameContext, "equipmentAttachmentBaseBonesPtr"),
                    renderMesh != null ? renderMesh.getMorphsPtr() : 0L,
                    baseModelPath,
                    descriptors,
                    itemPoses,
                    motionClips,
                    textureManager,
                    pipelineManager.isRenderOutputGpuBacked()
            );
        } finally {
            // Runs in finally so every beginFrame above is matched by a commit, even on an
            // exception.
            FrameRecorder.commitFrame();
        }

        String preparedSummary = "frameSerial=" + frameSerial + " preparedCount=" + preparedResults.size();
        // Recorded only after prepare returns normally.
        lastFrameSerial = frameSerial;
    }

    private List<AttachmentSolver.ModelLayer> getPreparedResults() {
        return preparedResults;
    }

    /**
     * Returns 0 for a null context, a missing key or a non-Number. Fractional numbers are
     * truncated by longValue, so 3.9 becomes 3.
     */
    private static long readLong(FrameContext frameContext, String key) {
        Object value;
        return frameContext != null && (value = frameContext.get(key)) instanceof Number number
                ? number.longValue()
                : 0L;
    }

    /**
     * The empty-string fallback means callers never receive null from this helper.
     */
    private static String readString(FrameContext frameContext, String key) {
        Object value;
        return frameContext != null && (value = frameContext.get(key)) instanceof String text
                ? text
                : "";
    }

    /**
     * Same fallback rules as readLong, with 0.0f as the default.
     */
    private static float readFloat(FrameContext frameContext, String key) {
        Object value;
        return frameContext != null && (value = frameContext.get(key)) instanceof Number number
                ? number.floatValue()
                : 0.0f;
    }

    /**
     * Same fallback rules as readLong, with 0.0d as the default.
     */
    private static double readDouble(FrameContext frameContext, String key) {
        Object value;
        return frameContext != null && (value = frameContext.get(key)) instanceof Number number
                ? number.doubleValue()
                : 0.0d;
    }

    private static List<AttachedItem> toPoseList(Object value) {
        if (!(value instanceof List<?> sourceList) || sourceList.isEmpty()) {
            return List.of();
        }
        List<AttachedItem> list = new ArrayList<>(sourceList.size());
        for (Object entry : sourceList) {
            if (entry instanceof AttachedItem pose && pose.isValid()) {
                list.add(pose);
            }
        }
        return list.isEmpty() ? List.of() : List.copyOf(list);
    }

    private static List<AttachmentDescriptor> toDescriptorList(Object value) {
        if (!(value instanceof List<?> sourceList) || sourceList.isEmpty()) {
            return List.of();
        }
        List<AttachmentDescriptor> list = new ArrayList<>(sourceList.size());
        for (Object entry : sourceList) {
            if (entry instanceof AttachmentDescriptor descriptor && descriptor.isValid()) {
                list.add(descriptor);
            }
        }
        return list.isEmpty() ? List.of() : List.copyOf(list);
    }

    private static List<AttachmentMotionClip> toMotionClipList(Object value) {
        if (!(value instanceof List<?> sourceList) || sourceList.isEmpty()) {
            return List.of();
        }
        List<AttachmentMotionClip> list = new ArrayList<>(sourceList.size());
        for (Object entry : sourceList) {
            if (entry instanceof AttachmentMotionClip clip && clip.isValid()) {
                list.add(clip);
            }
        }
        return list.isEmpty() ? List.of() : List.copyOf(list);
    }

    private static void noOp() {
    }

    /**
     * Lists at most the first three descriptors, then appends "; ..." when there are more; five
     * descriptors give three entries and a trailing "; ...".
     */
    private static String describeDescriptors(List<AttachmentDescriptor> descriptors) {
        if (descriptors == null || descriptors.isEmpty()) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        int limit = Math.min(3, descriptors.size());
        for (int i = 0; i < limit; i++) {
            if (i > 0) {
                builder.append("; ");
            }
            AttachmentDescriptor descriptor = descriptors.get(i);
            builder.append(descriptor.equipModel)
                    .append(" -> ")
                    .append(descriptor.parent)
                    .append(" bindings=")
                    .append(descriptor.bindings.size());
            // Only the first binding is detailed, with the m20, m21 and m22 elements of its
            // transform printed inside S[...].
            if (!descriptor.bindings.isEmpty()) {
                AttachmentDescriptor.DescriptorBinding binding = descriptor.bindings.get(0);
                builder.append(" first=")
                        .append(binding.key)
                        .append("->")
                        .append(binding.bone)
                        .append(" S[")
                        .append(binding.transform.m20)
                        .append(',')
                        .append(binding.transform.m21)
                        .append(',')
                        .append(binding.transform.m22)
                        .append(']');
            }
        }
        if (descriptors.size() > limit) {
            builder.append("; ...");
        }
        return builder.append(']').toString();
    }

    /**
     * Uses the same three-entry cap as describeDescriptors and prints each pose's scaleX, scaleY
     * and scaleZ inside S[...].
     */
    private static String describePoses(List<AttachedItem> poses) {
        if (poses == null || poses.isEmpty()) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        int limit = Math.min(3, poses.size());
        for (int i = 0; i < limit; i++) {
            if (i > 0) {
                builder.append("; ");
            }
            AttachedItem pose = poses.get(i);
            builder.append(pose.equipModelPath)
                    .append(" -> ")
                    .append(pose.key)
                    .append(" S[")
                    .append(pose.scaleX)
                    .append(',')
                    .append(pose.scaleY)
                    .append(',')
                    .append(pose.scaleZ)
                    .append(']');
        }
        if (poses.size() > limit) {
            builder.append("; ...");
        }
        return builder.append(']').toString();
    }
}
