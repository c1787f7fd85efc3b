/*
 * Holds replaceable static callbacks for model cleanup, the pre-tick step and publishing a newly
 * loaded model, so callers invoke them without referencing the implementation. Each slot starts as
 * a no-op and setters reject null. reset restores the no-ops, so calls made before registration or
 * after reset do nothing.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ManagedRenderer;
import jaltalix.PmxModel;

import java.util.Objects;

import net.norterio.jaltalix.core.GraphPipelineManager;

public final class CsmClientModelLifecycleAccess {

    private static final Runnable NOOP_RUNNABLE = () -> {
    };
    private static final LoadedModelPublisher NOOP_PUBLISHER = (model, pipeline, renderer) -> {
    };

    /**
     * Volatile, so a hook installed on one thread is seen by callers on another without locking.
     */
    private static volatile Runnable cleanupCurrentModelHook = NOOP_RUNNABLE;
    private static volatile Runnable preTickCallback = NOOP_RUNNABLE;
    private static volatile LoadedModelPublisher loadedModelPublisher = NOOP_PUBLISHER;

    private CsmClientModelLifecycleAccess() {
    }

    @FunctionalInterface
    public interface LoadedModelPublisher {
        void publish(PmxModel model, GraphPipelineManager pipeline, ManagedRenderer renderer);
    }

    public static void setCleanupCurrentModelHook(Runnable hook) {
        cleanupCurrentModelHook = Objects.requireNonNull(hook);
    }

    public static void setPreTickCallback(Runnable callback) {
        preTickCallback = Objects.requireNonNull(callback);
    }

    public static void setLoadedModelPublisher(LoadedModelPublisher publisher) {
        loadedModelPublisher = Objects.requireNonNull(publisher);
    }

    public static void cleanupCurrentModel() {
        cleanupCurrentModelHook.run();
    }

    public static Runnable preTickCallback() {
        return preTickCallback;
    }

    public static void publishLoadedModel(PmxModel model, GraphPipelineManager pipeline, ManagedRenderer renderer) {
        // Model and renderer must be non-null before the publisher runs; the pipeline may be null.
        loadedModelPublisher.publish(Objects.requireNonNull(model), pipeline, Objects.requireNonNull(renderer));
    }

    public static void reset() {
        cleanupCurrentModelHook = NOOP_RUNNABLE;
        preTickCallback = NOOP_RUNNABLE;
        loadedModelPublisher = NOOP_PUBLISHER;
    }
}
