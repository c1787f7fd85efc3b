/*
 * Optional debug window operations that bootstrap obtains from a factory. The String results are
 * status messages, such as the no-op implementation's "Debug window unavailable".
 */
package net.norterio.jaltalix.client.runtime;

import net.norterio.jaltalix.core.GraphPipelineManager;

public interface CsmClientDebugHooks {
    void toggle();

    boolean isOpen();

    String toggleSnapshotRecording();

    String addSnapshotMarker(GraphPipelineManager pipeline, String modelPath);

    String exportSnapshot();

    void renderFrame(GraphPipelineManager pipeline);

    void flushPendingPipelineActions(GraphPipelineManager pipeline);

    void cleanup();
}
