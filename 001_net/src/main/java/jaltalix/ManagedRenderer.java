package jaltalix;

import net.norterio.jaltalix.core.GraphPipelineManager;

/**
 * Lifecycle of the renderer made for a loaded model (see {@link RendererRegistry}).
 */
public interface ManagedRenderer {
    void setTextureManager(AttachmentWorld textureManager);

    /** Uses the given texture manager; ownsState: released with this renderer. */
    void setTextureManager(AttachmentWorld textureManager, boolean ownsState);

    void attachPipeline(GraphPipelineManager pipelineManager);

    /**
     * Uploads everything in one call, as the alternative to repeated uploadStep calls.
     */
    void onInit();

    /** One step of a gradual upload (onInit uploads all at once). */
    void uploadStep(int maxVerticesPerStep);

    /** Replaces the skinned vertex data. */
    void uploadData(java.nio.ByteBuffer data);

    /** Draws from the given vertex buffer (the pipeline's GPU-skinned output). */
    void useVertexBuffer(int vertBuffer);

    /**
     * A texture manager set with ownsState true is released together with the renderer.
     */
    void dispose();
}
