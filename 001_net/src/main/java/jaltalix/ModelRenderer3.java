package jaltalix;

import org.joml.Matrix4f;

/**
 * The model a {@link ModelHolder} shows: a world model renderer drawn into an offscreen target. The target
 * framebuffer is set around one preview draw and is -1 (none) outside it.
 */
public final class ModelRenderer3 {
    private final ModelRenderer renderer;
    private int targetFramebuffer = -1;

    public ModelRenderer3(ModelRenderer renderer) {
        this.renderer = renderer;
    }

    public boolean isReady() {
        return renderer != null && renderer.isReady() && renderer.shouldRender();
    }

    /** The framebuffer the preview draws over (-1: none). */
    public void setOverlayColor(int framebuffer) {
        this.targetFramebuffer = framebuffer;
    }

    boolean draw(int width, int height, Matrix4f view, Matrix4f projection) {
        return targetFramebuffer > 0 && renderer.shouldRenderPart(width, height, targetFramebuffer, view, projection);
    }

    float getModelScale() {
        return renderer.getModelScale();
    }
}
