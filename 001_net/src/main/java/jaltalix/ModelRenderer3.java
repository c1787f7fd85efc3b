package jaltalix;

import org.joml.Matrix4f;

/**
 * The model a {@link ModelHolder} shows: a world model renderer drawn into an offscreen target. The target
 * framebuffer is set around one preview draw and is -1 (none) outside it.
 */
public final class ModelRenderer3 {
    /**
     * Callers check isReady first, because the draw methods dereference the renderer without a
     * null check.
     */
    private final ModelRenderer renderer;
    /**
     * -1 means no target. draw also refuses 0, so only positive framebuffer ids are drawn to.
     */
    private int targetFramebuffer = -1;

    public ModelRenderer3(ModelRenderer renderer) {
        this.renderer = renderer;
    }

    /** The renderer's mesh is uploaded and it is to be drawn. */
    public boolean isReady() {
        return renderer != null && renderer.isLoaded() && renderer.shouldRender();
    }

    /** The framebuffer the preview draws over (-1: none). */
    public void setTargetFramebuffer(int framebuffer) {
        this.targetFramebuffer = framebuffer;
    }

    boolean draw(int width, int height, Matrix4f view, Matrix4f projection) {
        // Returns false without drawing when no target is set; otherwise returns what
        // shouldRenderPart returns.
        return targetFramebuffer > 0 && renderer.shouldRenderPart(width, height, targetFramebuffer, view, projection);
    }

    /** Draws straight into the box (GL window coordinates) of the bound framebuffer: the renderer's own box view. */
    void drawBox(int x, int y, int width, int height, float qw, float qx, float qy, float qz, float panX, float panY,
                 float centerY, float viewHeight, boolean overlay) {
        if (overlay) {
            renderer.drawBoxOverlay(x, y, width, height, qw, qx, qy, qz, panX, panY, centerY, viewHeight, false);
        } else {
            renderer.drawBox(x, y, width, height, qw, qx, qy, qz, panX, panY, centerY, viewHeight, false);
        }
    }

    float getModelScale() {
        return renderer.getModelScale();
    }
}
