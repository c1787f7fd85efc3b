/*
 * Passes the skeleton handle through unchanged and uses it to build equipment attachment poses. It
 * reads a descriptor list from the frame context, keeps the valid non-skeletal descriptors, and
 * asks a BoneAttachmentBuilder to build poses from the handle's PMX and bone pointers plus an
 * optional base model path taken from the context. The pointers (0L when there is no valid handle)
 * and the pose list are written back to the context under the CTX keys for other nodes to read.
 * The builder is created in init and its cache is cleared in destroy.
 */
package net.norterio.jaltalix.core.nodes;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

import jaltalix.BoneAttachmentBuilder;
import jaltalix.AttachmentDescriptor;

import java.util.ArrayList;
import java.util.List;

@NodeInfo(name = "Equipment PMX", category = "Model")
public class EquipmentPmxNode extends Node {

    /**
     * Context keys shared with the nodes that supply descriptors and base path or read poses and
     * pointers, so all sides must use these exact strings.
     */
    public static final String CTX_ATTACHMENT_DESCRIPTORS = "equipmentAttachmentDescriptors";
    public static final String CTX_ATTACHMENT_POSES = "equipmentAttachmentPoses";
    public static final String CTX_ATTACHMENT_MOTION_CLIPS = "equipmentAttachmentMotionClips";
    public static final String CTX_BASE_MODEL_PATH = "equipmentAttachmentBaseModelPath";
    public static final String CTX_BASE_PMX_PTR = "equipmentAttachmentBasePmxPtr";
    public static final String CTX_BASE_BONES_PTR = "equipmentAttachmentBaseBonesPtr";

    @In("PmxSkel")
    public Object inPmxSkel;

    @Out("PmxSkel")
    public Object outPmxSkel;

    /**
     * Kept across frames and released in destroy, where its cache is cleared first.
     */
    private transient BoneAttachmentBuilder attachmentRuntime;

    @Override
    public void init(FrameContext ctx) {
        attachmentRuntime = new BoneAttachmentBuilder();
    }

    public void execute(FrameContext ctx) {
        outPmxSkel = inPmxSkel;

        // Defaults to an empty list, so the context receives a pose list every frame even when the
        // handle is invalid or there are no descriptors.
        List<?> poses = List.of();
        if (inPmxSkel instanceof PmxSkelHandle handle && handle.isValid()) {
            ctx.put(CTX_BASE_PMX_PTR, handle.getPmxPtr());
            ctx.put(CTX_BASE_BONES_PTR, handle.getBonesPtr());

            List<AttachmentDescriptor> descriptors = filterSimpleDescriptors(
                extractDescriptors(ctx.get(CTX_ATTACHMENT_DESCRIPTORS)));
            if (!descriptors.isEmpty()) {
                // Recreates the builder if execute runs after destroy has nulled it.
                if (attachmentRuntime == null) {
                    attachmentRuntime = new BoneAttachmentBuilder();
                }
                Object basePath = ctx.get(CTX_BASE_MODEL_PATH);
                // A missing or non-String base path becomes an empty string.
                String modelBasePath = (basePath instanceof String) ? (String) basePath : "";
                poses = attachmentRuntime.buildAttachments(
                    handle.getPmxPtr(), handle.getBonesPtr(),
                    modelBasePath, descriptors);
            }
        } else {
            // 0L marks the absence of a valid handle for readers of the pointer keys.
            ctx.put(CTX_BASE_PMX_PTR, 0L);
            ctx.put(CTX_BASE_BONES_PTR, 0L);
        }

        ctx.put(CTX_ATTACHMENT_POSES, poses);
    }

    @Override
    public void destroy() {
        if (attachmentRuntime != null) {
            attachmentRuntime.clearCache();
            attachmentRuntime = null;
        }
    }

    private static List<AttachmentDescriptor> extractDescriptors(Object raw) {
        // Anything that is not a non-empty List yields an empty list; otherwise only valid
        // AttachmentDescriptor items are kept, and the result is an unmodifiable copy.
        if (!(raw instanceof List<?> list) || list.isEmpty()) return List.of();
        List<AttachmentDescriptor> out = new ArrayList<>(list.size());
        for (Object item : list) {
            if (item instanceof AttachmentDescriptor descriptor && descriptor.isValid()) {
                out.add(descriptor);
            }
        }
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    private static List<AttachmentDescriptor> filterSimpleDescriptors(List<AttachmentDescriptor> descriptors) {
        if (descriptors == null || descriptors.isEmpty()) return List.of();
        List<AttachmentDescriptor> filtered = new ArrayList<>(descriptors.size());
        for (AttachmentDescriptor descriptor : descriptors) {
            // Null, invalid and skeletal descriptors are dropped, so only non-skeletal attachments
            // reach buildAttachments.
            if (descriptor == null || !descriptor.isValid() || descriptor.isSkeletal()) continue;
            filtered.add(descriptor);
        }
        return filtered.isEmpty() ? List.of() : List.copyOf(filtered);
    }
}
