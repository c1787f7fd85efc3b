package jaltalix;

/**
 * Motion clip currently driving the model, handed to the equipment attachment solver
 * (from the state machine layers and the expression stack).
 */
public final class AttachmentMotionClip {
    public final String stateName;
    public final String vmdPath;
    public final float frame;
    public final boolean loop;
    public final float weight;
    public final int order;
    public final boolean fromLayer;

    public AttachmentMotionClip(String stateName, String vmdPath, float frame, boolean loop, float weight, int order, boolean fromLayer) {
        this.stateName = stateName != null ? stateName : "";
        this.vmdPath = vmdPath != null ? vmdPath : "";
        this.frame = frame;
        this.loop = loop;
        this.weight = weight;
        this.order = order;
        this.fromLayer = fromLayer;
    }

    // a clip names a motion file and has some weight
    public boolean isValid() {
        return !vmdPath.isBlank() && weight > 0.0f;
    }
}
