package jaltalix;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A model shown in a preview: the model, the PMX model whose bounds frame the camera, and the state of the
 * preview's animation. The camera looks at the model's centre from the given orientation, far enough to fit its height.
 */
public final class ModelHolder {
    /**
     * Used only as the angle in the camera distance formula; the projection matrix itself comes
     * from the caller.
     */
    private static final float FOV_DEGREES = 15.0f;

    final ModelRenderer3 model;
    private final PmxModel framingModel;
    boolean animating;
    float animationProgress;
    float animationTime;

    public ModelHolder(ModelRenderer3 model, PmxModel framingModel) {
        this.model = model;
        this.framingModel = framingModel;
    }

    /**
     * Both must be present, because the render methods dereference the model and the framing model
     * without checks.
     */
    boolean isLoaded() {
        return model != null && framingModel != null;
    }

    /** Draws the model straight into the box (GL window coordinates) of the bound framebuffer, framed to its height. */
    void renderInViewport(int x, int y, int width, int height, float qw, float qx, float qy, float qz,
                          float panX, float panY, boolean preview) {
        // The framing model's centre and height set the framing; the overlay draw is never chosen
        // from here.
        model.drawBox(x, y, width, height, qw, qx, qy, qz, panX, panY, framingModel.getCenterY(), framingModel.getHeight(), false);
    }

    void renderWithProjection(int width, int height, float qw, float qx, float qy, float qz,
                              float panX, float panY, Matrix4f projection, boolean preview) {
        float scale = model.getModelScale();
        // A model 20 units tall at scale 1 gives 20·0.86 = 17.2, divided by tan 15° (≈0.268) ≈
        // 64.2, times 0.23 ≈ 14.8 units.
        float distance = framingModel.getHeight() * 0.86f * scale / (float) Math.tan(Math.toRadians(FOV_DEGREES)) * 0.23f;
        // Quaternionf takes x, y, z, w, so the w-first arguments are reordered; normalising keeps
        // a non-unit input a pure rotation.
        Quaternionf orientation = new Quaternionf(qx, qy, qz, qw).normalize();
        Vector3f target = new Vector3f(panX * scale, framingModel.getCenterY() * scale + panY * scale, 0.0f);
        // The eye sits on the rotated +Z axis at that distance from the target, and the up vector
        // is rotated too, so the view rolls with the orientation.
        Vector3f eye = orientation.transform(new Vector3f(0.0f, 0.0f, distance)).add(target);
        Matrix4f view = new Matrix4f().lookAt(eye, target, orientation.transform(new Vector3f(0.0f, 1.0f, 0.0f)));
        model.draw(width, height, view, projection);
    }
}
