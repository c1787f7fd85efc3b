/*
 * Reloads the client's model in two steps: loadPreparedModel checks that no rendering model is
 * active, that a config and a non-empty model path exist and that the file is present, then
 * delegates to CsmClientModelLoader. applyPreparedModel takes that result, tears down the current
 * model, builds a renderer and publishes the model, renderer and pipeline together. A null from
 * the load step, whether a skip or a failure, makes the apply step a no-op. Exceptions in either
 * step are logged, not rethrown.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ManagedRenderer;
import jaltalix.ModelConfig;
import jaltalix.ModelRenderer;
import jaltalix.RendererRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import net.norterio.jaltalix.core.GraphPipelineManager;

public final class CsmClientModelReloadController {

    private static final String LOAD_PREFIX = "[JaltaLix] ReloadListener.load";
    private static final String APPLY_PREFIX = "[JaltaLix] ReloadListener.apply";

    private CsmClientModelReloadController() {
    }

    public static CsmClientModelLoader.PreparedModelLoad loadPreparedModel() {
        ModelRenderer existing = CsmWorldRendererAccess.current();
        // A renderer that exists but reports shouldRender false does not block the load, so it
        // gets replaced.
        if (existing != null && existing.shouldRender()) {
            System.out.println(LOAD_PREFIX + ": model already loaded, skipping");
            return null;
        }

        ModelConfig config = CsmClientRuntime.config();
        String modelPath = CsmClientRuntime.resolvedModelPath();
        if (config == null || modelPath.isEmpty()) {
            System.out.println(LOAD_PREFIX + ": no model configured");
            return null;
        }

        if (!Files.exists(Path.of(modelPath))) {
            System.err.println(LOAD_PREFIX + ": model not found: " + modelPath);
            return null;
        }

        try {
            return CsmClientModelLoader.loadPreparedModel(
                    LOAD_PREFIX,
                    modelPath,
                    config,
                    CsmClientEnvironment.configDir(),
                    CsmClientEnvironment.gameDir());
        } catch (Exception e) {
            System.err.println(LOAD_PREFIX + " failed: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static void applyPreparedModel(CsmClientModelLoader.PreparedModelLoad prepared) {
        if (prepared == null) {
            return;
        }

        long applyStart = System.nanoTime();
        System.out.println(APPLY_PREFIX + ": uploading to GPU...");

        try {
            // Cleanup runs before the new renderer is created, so the old model is released before
            // the new one takes its place.
            CsmClientModelLifecycleAccess.cleanupCurrentModel();

            ManagedRenderer managedRenderer = RendererRegistry.create(prepared.model());
            managedRenderer.setTextureManager(prepared.textureManager());

            // Stays null when pipeline init failed, so the model is published without a pipeline
            // and renders in T-pose.
            GraphPipelineManager publishedPipeline = null;
            if (prepared.initOk()) {
                prepared.pipeline().setPreTickCallback(CsmClientModelLifecycleAccess.preTickCallback());
                managedRenderer.attachPipeline(prepared.pipeline());
                publishedPipeline = prepared.pipeline();
            } else {
                System.err.println("[JaltaLix] Pipeline init failed, falling back to T-pose");
                // The failed pipeline is never attached, so it is closed here.
                prepared.pipeline().close();
            }

            managedRenderer.onInit();
            CsmClientModelLifecycleAccess.publishLoadedModel(prepared.model(), publishedPipeline, managedRenderer);

            // Integer division turns nanoseconds into whole milliseconds, for example 2_700_000 ns
            // prints as 2ms.
            System.out.printf("%s complete in %dms%n", APPLY_PREFIX, (System.nanoTime() - applyStart) / 1_000_000);
        } catch (Exception e) {
            System.err.println(APPLY_PREFIX + " failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
