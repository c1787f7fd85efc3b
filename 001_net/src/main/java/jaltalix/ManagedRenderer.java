package jaltalix;

import net.norterio.jaltalix.core.GraphPipelineManager;

/**
 * Lifecycle of the renderer made for a loaded model (see {@link RendererRegistry}).
 */
public interface ManagedRenderer {
    void render(AttachmentWorld textureManager);

    void attachPipeline(GraphPipelineManager pipelineManager);

    void onInit();

    void dispose();
}
