/*
 * Loads a model off the calling thread and installs it later on whichever thread polls
 * tryFinalize. startHotLoad tears down the current model and anything still pending, then runs the
 * preparation as an async task. That task puts the model, pipeline, init flag and texture manager
 * into static volatile fields and moves the shared state from LOADING to FINALIZING, or to ERROR
 * on failure. tryFinalize acts only in FINALIZING: it builds a renderer, attaches the pipeline if
 * its init succeeded, publishes the result and sets READY. reset discards anything pending and
 * returns to INIT.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.AttachmentWorld;
import jaltalix.ModelConfig;
import jaltalix.PmxModel;
import jaltalix.ManagedRenderer;
import jaltalix.RendererRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.norterio.jaltalix.core.GraphPipelineManager;

public final class CsmClientHotLoadCoordinator {
    /**
     * isLoading treats LOADING and FINALIZING as busy. Apart from a new load, ERROR is left only
     * through reset or markReady.
     */
    static enum LoadState { INIT, LOADING, FINALIZING, READY, ERROR }

    /**
     * Written by both the background task and the finalizing thread with plain set calls, never
     * compare-and-set, so the last writer wins.
     */
    private static final AtomicReference<LoadState> loadState = new AtomicReference<>(LoadState.INIT);

    /**
     * The pending fields carry results from the background task to tryFinalize. They are volatile
     * and written before the state becomes FINALIZING, so a thread that reads FINALIZING also sees
     * all four values.
     */
    private static volatile PmxModel pendingModel;

    private static volatile GraphPipelineManager pendingPipeline;

    private static volatile boolean pendingInitOk;

    private static volatile AttachmentWorld pendingTexManager;

    /**
     * Holds the last failure message until reset. It can be null even in ERROR, because getMessage
     * may return null.
     */
    private static volatile String loadError;

    private CsmClientHotLoadCoordinator() {
    }

    public static boolean isLoading() {
        LoadState currentState;
        currentState = loadState.get();
        return currentState == LoadState.LOADING || currentState == LoadState.FINALIZING;
    }

    /**
     * Only a model that is still pending gets its scale updated, with previewScale fixed at 0.08.
     * pendingPipeline is handed to the support method even when it is null.
     */
    public static void applyRuntimeConfig(ModelConfig config) {
        if (config == null) {
            return;
        }
        if (pendingModel != null) {
            pendingModel.previewScale = 0.08F;
            pendingModel.scale = config.scale;
        }
        CsmPipelineRuntimeSupport.applyRuntimeConfig(pendingPipeline, config);
    }

    /**
     * Sets READY without looking at or clearing the pending fields.
     */
    public static void markReady() {
        loadState.set(LoadState.READY);
    }

    public static void startHotLoad(String name, ModelConfig config, Path configDir, Path gameDir) {
        // The config is copied so that later changes by the caller cannot reach the background
        // load. A null config stays null.
        final ModelConfig capturedConfig = config != null ? copyConfig(config) : null;
        // Both teardowns run on the calling thread before the state becomes LOADING. Without them,
        // a previous model or an unfinished pending load would still hold its resources.
        CsmClientModelLifecycleAccess.cleanupCurrentModel();
        discardPendingState();

        loadState.set(LoadState.LOADING);
        // runAsync with no executor runs the task on the common ForkJoinPool.
        CompletableFuture.runAsync(() -> {
            try {
                CsmClientModelLoader.PreparedModelLoad prepared = CsmClientModelLoader.loadPreparedModel(
                        "[JaltaLix] Hot load", name, capturedConfig, configDir, gameDir);

                // A null result is thrown here so that it reaches the catch and ends in ERROR like
                // any other failure.
                if (prepared == null) {
                    throw new RuntimeException("Prepared model load returned null");
                }

                pendingModel = prepared.model();
                pendingPipeline = prepared.pipeline();
                pendingInitOk = prepared.initOk();
                pendingTexManager = prepared.textureManager();

                // Set only after all four pending fields are written, so a finalizer never sees a
                // partial result.
                loadState.set(LoadState.FINALIZING);
            } catch (Exception e) {
                System.err.println("[JaltaLix] Hot load failed: " + e.getMessage());
                e.printStackTrace();
                loadError = e.getMessage();
                loadState.set(LoadState.ERROR);
            }
        });
    }

    /**
     * Returns true only when a model was actually published. It is cheap to call every frame,
     * because outside FINALIZING it returns false at once.
     */
    public static boolean tryFinalize(ModelConfig config) {
        if (loadState.get() != LoadState.FINALIZING) {
            return false;
        }

        long startTime = System.nanoTime();
        // Each volatile field is read once into a local, so the checks and the later use see the
        // same objects.
        PmxModel model = pendingModel;
        GraphPipelineManager pipeline = pendingPipeline;
        boolean initOk = pendingInitOk;

        if (model == null || pipeline == null) {
            clearPendingState();
            loadState.set(LoadState.ERROR);
            return false;
        }

        ManagedRenderer renderer = RendererRegistry.create(model);
        if (pendingTexManager != null) {
            renderer.setTextureManager(pendingTexManager);
        }
        GraphPipelineManager activePipeline = pipeline;
        // If pipeline init failed, the pipeline is closed and null is published, so the model is
        // shown without animation.
        if (initOk) {
            CsmPipelineRuntimeSupport.applyRuntimeConfig(pipeline, config);
            pipeline.setPreTickCallback(CsmClientModelLifecycleAccess.preTickCallback());
            renderer.attachPipeline(pipeline);
        } else {
            System.err.println("[JaltaLix] Graph pipeline init failed, falling back to T-pose.");
            pipeline.close();
            activePipeline = null;
        }

        // clearPendingState is used rather than discardPendingState because the published model
        // now owns these objects. Discarding would close the live model, pipeline and textures.
        CsmClientModelLifecycleAccess.publishLoadedModel(model, activePipeline, renderer);
        clearPendingState();
        loadState.set(LoadState.READY);

        // Integer division turns nanoseconds into whole milliseconds, so 2_500_000 ns prints as 2.
        long elapsed = (System.nanoTime() - startTime) / 1_000_000;
        System.out.printf("[JaltaLix] Finalize completed in %dms (main thread)%n", elapsed);
        return true;
    }

    public static void reset() {
        discardPendingState();
        loadState.set(LoadState.INIT);
        loadError = null;
    }

    /**
     * Closes the pipeline and model and releases the texture manager, then nulls all pending
     * fields.
     */
    private static void discardPendingState() {
        if (pendingPipeline != null) {
            pendingPipeline.close();
        }
        if (pendingModel != null) {
            pendingModel.close();
        }
        if (pendingTexManager != null) {
            pendingTexManager.release();
        }
        clearPendingState();
    }

    /**
     * Only drops the references; nothing is closed, so ownership must already lie elsewhere.
     */
    private static void clearPendingState() {
        pendingModel = null;
        pendingPipeline = null;
        pendingInitOk = false;
        pendingTexManager = null;
    }

    /**
     * Copies field by field, and the fingerprint list goes into a new ArrayList so the copy does
     * not share it. That list must not be null, or the ArrayList constructor throws
     * NullPointerException. applyDefaults is invoked on the copy, not on the caller's object.
     */
    private static ModelConfig copyConfig(ModelConfig config) {
        ModelConfig copy = new ModelConfig();
        copy.pmxPath = config.pmxPath;
        copy.mmdb3Path = config.mmdb3Path;
        copy.modelRepoPath = config.modelRepoPath;
        copy.motionPath = config.motionPath;
        copy.equipmentPath = config.equipmentPath;
        copy.bgmPath = config.bgmPath;
        copy.pbrMaterialsPath = config.pbrMaterialsPath;
        copy.playbackBgmPath = config.playbackBgmPath;
        copy.playbackBgmDelaySeconds = config.playbackBgmDelaySeconds;
        copy.scale = config.scale;
        copy.scaleUsesWorldScale = config.scaleUsesWorldScale;
        copy.physicsEnabled = config.physicsEnabled;
        copy.asyncWorldPipeline = config.asyncWorldPipeline;
        copy.worldPipelineMode = config.worldPipelineMode;
        copy.renderMode = config.renderMode;
        copy.pipelineFlowProfile = config.pipelineFlowProfile;
        copy.rainEnabled = config.rainEnabled;
        copy.rainQuality = config.rainQuality;
        copy.firstPerson = config.firstPerson;
        copy.stateTransformMode = config.stateTransformMode;
        copy.autoBattle = config.autoBattle;
        copy.autoSwitchMode = config.autoSwitchMode;
        copy.shadowMode = config.shadowMode;
        copy.battleResetTicks = config.battleResetTicks;
        copy.invertBodyPitch = config.invertBodyPitch;
        copy.invertNonBattleHeadPitch = config.invertNonBattleHeadPitch;
        copy.thirdPersonCameraDistance = config.thirdPersonCameraDistance;
        copy.thirdPersonCameraRotation = config.thirdPersonCameraRotation;
        copy.acceptedModelCommentFingerprints = new ArrayList<>(config.acceptedModelCommentFingerprints);
        copy.applyDefaults();
        return copy;
    }

}
