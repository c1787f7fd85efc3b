package jaltalix;

import net.norterio.jaltalix.client.runtime.CsmClientDebugHooks;
import net.norterio.jaltalix.core.GraphPipelineManager;

/**
 * Debug hooks of a normal install: no debug window, only the physics snapshot keys
 * (O start/stop recording, I marker, U export), run by a debug window that is never opened, with its default settings.
 */
public final class PhysicsSnapshotController implements CsmClientDebugHooks {

    /**
     * Created but never shown; it serves only the snapshot key actions, using its default
     * settings.
     */
    private final DebugWindow debugWindow = new DebugWindow();

    @Override
    public void toggle() {
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public String toggleSnapshotRecording() {
        // the window's frames poll the native status; without them, poll here so a freeze ends the recording
        debugWindow.pollSnapshotStatus();
        // Each call flips the state, stopping when recording and starting otherwise, and returns
        // that call's result string.
        return debugWindow.isRecording() ? debugWindow.stopSnapshotRecording() : debugWindow.startSnapshotRecording();
    }

    @Override
    public String addSnapshotMarker(GraphPipelineManager pipeline, String label) {
        return debugWindow.addSnapshotMarker(pipeline, label);
    }

    @Override
    public String exportSnapshot() {
        return debugWindow.exportSnapshot();
    }

    @Override
    public void renderFrame(GraphPipelineManager pipeline) {
    }

    @Override
    public void flushPendingPipelineActions(GraphPipelineManager pipeline) {
    }

    @Override
    public void cleanup() {
    }
}
