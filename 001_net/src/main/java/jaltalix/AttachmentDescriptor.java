package jaltalix;

import java.util.List;

/**
 * One equipment attachment: the equipment model, the model its resources come from, the bone of the
 * player model it hangs on with its offset (static), or the bindings of its bones to the player's bones (skeletal).
 *
 * <p>The offset {@link Transform} holds the PMX position (m00..m02), the rotation in degrees (m10..m12)
 * and the scale (m20..m22).
 */
public final class AttachmentDescriptor {
    public final String key;
    public final String equipModel;
    public final String resourceModel;
    public final String parent;
    public final Transform transform;
    public final List<DescriptorBinding> bindings;

    public AttachmentDescriptor(String key, String equipModel, String resourceModel, String parent, Transform transform) {
        this(key, equipModel, resourceModel, parent, transform, List.of());
    }

    public AttachmentDescriptor(String key, String equipModel, String resourceModel, String parent, Transform transform,
                                List<DescriptorBinding> bindings) {
        // Null fields become empty strings so callers can test them with isBlank alone; a blank
        // key makes the descriptor invalid.
        this.key = key != null ? key : "";
        this.equipModel = equipModel != null ? equipModel : "";
        this.resourceModel = resourceModel != null ? resourceModel : "";
        this.parent = parent != null ? parent : "";
        this.transform = transform != null ? transform : new Transform();
        // The bindings are copied, so later changes to the caller's list never reach this
        // descriptor; a null element in that list throws here.
        this.bindings = bindings != null ? List.copyOf(bindings) : List.of();
    }

    public boolean isValid() {
        // Only the key decides validity; a blank equipModel still passes here but fails isUsable.
        return !key.isBlank();
    }

    // valid and names a model to draw
    public boolean isUsable() {
        return isValid() && !equipModel.isBlank();
    }

    // skeletal: its bones follow the bound bones (and their physics) instead of one parent bone
    public boolean isSkeletal() {
        return !bindings.isEmpty();
    }

    /** Binds a bone of the equipment model (key) to a bone of the player model (bone). */
    public static final class DescriptorBinding {
        public final String key;
        public final String bone;
        public final Transform transform;

        public DescriptorBinding(String key, String bone, Transform transform) {
            this.key = key != null ? key : "";
            this.bone = bone != null ? bone : "";
            this.transform = transform != null ? transform : new Transform();
        }
    }
}
