package jaltalix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where the attachment points of equipment descriptors lie on the player model this frame: descriptor key to
 * model-space position, solved on the base model's bones and kept until the frame or the base model changes.
 */
final class EquipmentBoneCache {
    private final BoneAttachmentBuilder builder = new BoneAttachmentBuilder();
    private final Map<String, float[]> positions = new HashMap<>();
    private long frame = Long.MIN_VALUE;
    private long pmxPtr;
    private long bonesPtr;
    private String modelPath = "";

    /** Sets the frame and base model the next {@link #compute} solves on; a change drops the solved points. */
    void update(long frame, long pmxPtr, long bonesPtr, long morphsPtr, String modelPath) {
        String path = modelPath != null ? modelPath : "";
        if (frame != this.frame || pmxPtr != this.pmxPtr || bonesPtr != this.bonesPtr || !path.equals(this.modelPath)) {
            positions.clear();
        }
        this.frame = frame;
        this.pmxPtr = pmxPtr;
        this.bonesPtr = bonesPtr;
        this.modelPath = path;
    }

    /** Attachment point (x, y, z) per descriptor key, for the given descriptors that hang on a bone of the base model. */
    Map<String, float[]> compute(Iterable<AttachmentDescriptor> bones) {
        List<AttachmentDescriptor> missing = new ArrayList<>();
        for (AttachmentDescriptor descriptor : bones) {
            if (descriptor != null && !positions.containsKey(descriptor.key)) {
                missing.add(descriptor);
            }
        }
        if (!missing.isEmpty()) {
            for (AttachedItem item : builder.buildAttachments(pmxPtr, bonesPtr, modelPath, missing)) {
                positions.put(item.key, new float[]{item.posX, item.posY, item.posZ});
            }
        }
        Map<String, float[]> result = new HashMap<>();
        for (AttachmentDescriptor descriptor : bones) {
            float[] position = descriptor != null ? positions.get(descriptor.key) : null;
            if (position != null) {
                result.put(descriptor.key, position.clone());
            }
        }
        return result;
    }

    void reset() {
        positions.clear();
        frame = Long.MIN_VALUE;
        pmxPtr = 0L;
        bonesPtr = 0L;
        modelPath = "";
    }

    void release() {
        reset();
        builder.clearCache();
    }
}
