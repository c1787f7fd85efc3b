/*
 * Tears down and installs the model state held in CsmClientRuntime. Cleanup stops rendering first,
 * then disposes the renderer, closes the pipeline and the model, and clears the runtime fields.
 * Publishing stores the model, pipeline and renderer and enables rendering, then marks the
 * hot-load coordinator ready, so readiness is signalled only after all three are stored.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ManagedRenderer;
import jaltalix.ModelRenderer;
import jaltalix.PmxModel;

import java.util.Objects;

import net.norterio.jaltalix.core.GraphPipelineManager;

public final class CsmClientModelStateCoordinator {

    private CsmClientModelStateCoordinator() {
    }

    public static void cleanupCurrentModel() {
        ManagedRenderer renderer = CsmClientRuntime.renderer();
        if (renderer instanceof ModelRenderer shown) {
            shown.setShouldRender(false);
        }
        if (renderer != null) {
            renderer.dispose();
        }
        GraphPipelineManager pipeline = CsmClientRuntime.graphPipeline();
        if (pipeline != null) {
            pipeline.close();
        }
        PmxModel currentModel = CsmClientRuntime.model();
        if (currentModel != null) {
            currentModel.close();
        }
        CsmClientRuntime.clearLoadedState();
    }

    public static void publishLoadedModel(
            PmxModel model,
            GraphPipelineManager pipeline,
            ManagedRenderer renderer) {
        CsmClientRuntime.setModel(Objects.requireNonNull(model));
        // The pipeline may be null, unlike the model and renderer.
        CsmClientRuntime.setGraphPipeline(pipeline);
        CsmClientRuntime.setRenderer(Objects.requireNonNull(renderer));
        if (renderer instanceof ModelRenderer shown) {
            shown.setShouldRender(true);
        }
        CsmClientHotLoadCoordinator.markReady();
    }
}
