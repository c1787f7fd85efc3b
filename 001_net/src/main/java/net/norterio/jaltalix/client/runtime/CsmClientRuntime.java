/*
 * Holds the client's current model state in static volatile fields: the config, loaded PMX model,
 * graph pipeline, renderer, resolved model path and a render frame counter. Fields are set one at
 * a time, so a reader can see a mix of old and new values during a swap. clearLoadedState drops
 * only the three loaded objects, while reset also clears the config, path and counter.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ManagedRenderer;
import jaltalix.ModelConfig;
import jaltalix.ModelRenderer;
import jaltalix.PmxModel;

import java.util.concurrent.atomic.AtomicLong;

import net.norterio.jaltalix.core.GraphPipelineManager;

public final class CsmClientRuntime {

    private static volatile ModelConfig config;
    private static volatile PmxModel model;
    private static volatile GraphPipelineManager graphPipeline;
    private static volatile ManagedRenderer renderer;
    /**
     * Never null: the setter maps null to an empty string, and reset restores it.
     */
    private static volatile String resolvedModelPath = "";
    /**
     * advanceRenderFrame returns the incremented value, so the first frame after a reset gets 1.
     */
    private static final AtomicLong renderFrameSerial = new AtomicLong();

    private CsmClientRuntime() {
    }

    public static ModelConfig config() {
        return config;
    }

    public static void setConfig(ModelConfig nextConfig) {
        config = nextConfig;
    }

    public static PmxModel model() {
        return model;
    }

    public static void setModel(PmxModel nextModel) {
        model = nextModel;
    }

    public static GraphPipelineManager graphPipeline() {
        return graphPipeline;
    }

    public static void setGraphPipeline(GraphPipelineManager nextGraphPipeline) {
        graphPipeline = nextGraphPipeline;
    }

    public static ManagedRenderer renderer() {
        return renderer;
    }

    public static void setRenderer(ManagedRenderer nextRenderer) {
        renderer = nextRenderer;
    }

    /**
     * Reads the field once, so the type check and the cast see the same instance; returns null
     * when the renderer is not a ModelRenderer.
     */
    public static ModelRenderer worldRenderer() {
        ManagedRenderer current = renderer;
        return current instanceof ModelRenderer modelRenderer ? modelRenderer : null;
    }

    public static String resolvedModelPath() {
        return resolvedModelPath;
    }

    public static void setResolvedModelPath(String nextResolvedModelPath) {
        resolvedModelPath = nextResolvedModelPath != null ? nextResolvedModelPath : "";
    }

    public static long renderFrameSerial() {
        return renderFrameSerial.get();
    }

    public static long advanceRenderFrame() {
        return renderFrameSerial.incrementAndGet();
    }

    public static void resetRenderFrameSerial() {
        renderFrameSerial.set(0L);
    }

    /**
     * Only nulls references; disposing and closing them is left to the caller, as
     * cleanupCurrentModel does first.
     */
    public static void clearLoadedState() {
        renderer = null;
        model = null;
        graphPipeline = null;
    }

    public static void reset() {
        config = null;
        clearLoadedState();
        resolvedModelPath = "";
        resetRenderFrameSerial();
    }
}
