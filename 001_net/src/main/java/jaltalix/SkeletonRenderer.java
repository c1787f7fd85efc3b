package jaltalix;

/**
 * The skeleton view of the model façade: the pose preview of the gear HUD, bone positions and their projection
 * to the screen. {@code SkeletonRenderer.instance} is the façade singleton {@link ModelRenderer2#instance}.
 */
public abstract class SkeletonRenderer extends ModelRenderer2 {

    public abstract void renderPose(int layer, int x, int y, int w, int h, Quaternion rotation, float cameraX, float cameraY);

    /** Screen position {x, y} of a model-space point in the pose view, or null when it falls behind the camera. */
    public abstract float[] projectToScreen(int layer, int x, int y, int w, int h, Quaternion rotation, float cameraX, float cameraY,
                                            float px, float py, float pz);

    public abstract float[] rootPosition(AttachmentDescriptor descriptor);

    public abstract float[] bonePosition(AttachmentDescriptor descriptor, String boneName);

    public abstract void releaseLayer(int layer);
}
