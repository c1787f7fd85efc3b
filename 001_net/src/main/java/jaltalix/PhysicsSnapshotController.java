package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.norterio.jaltalix.client.runtime.CsmClientDebugHooks;
import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;
import net.norterio.jaltalix.core.GraphPipelineManager;

/**
 * Debug hooks of a normal install: no debug window, only the physics snapshot keys
 * (O start/stop recording, I marker, U export) with the debug window's default settings.
 */
public final class PhysicsSnapshotController implements CsmClientDebugHooks {

    private static final Path snapshotDirRelative = Path.of("jaltalix_debug").resolve("physics_snapshots");
    private static boolean snapshotApiAvailable = true;
    private boolean recording = false;

    @Override
    public void toggle() {
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public String toggleSnapshotRecording() {
        return isRecording() ? stopSnapshotRecording() : startSnapshotRecording();
    }

    private boolean isRecording() {
        if (!recording || !snapshotApiAvailable) return recording;
        try {
            float[] status = DataFlowBridge.dfPhysicsSnapshotGetStatus();
            return status == null || status.length < 2 || status[1] < 0.5f;
        } catch (UnsatisfiedLinkError error) {
            snapshotApiAvailable = false;
            return recording;
        }
    }

    private static void setRecordingFlags(boolean bufferRecording, boolean recorderRecording) {
        FrameBuffer.setRecording(bufferRecording, recorderRecording);
        FrameRecorder.setRecording(bufferRecording, recorderRecording);
    }

    private String startSnapshotRecording() {
        recording = true;
        if (!pushSnapshotConfig()) {
            recording = false;
            setRecordingFlags(false, false);
            return "Snapshot API unavailable";
        }
        setRecordingFlags(true, true);
        return "Snapshot recording started";
    }

    private String stopSnapshotRecording() {
        if (!recording) return "Snapshot recording is not active";
        if (!snapshotApiAvailable) return "Snapshot API unavailable";
        try {
            DataFlowBridge.dfPhysicsSnapshotFreeze(1);
            setRecordingFlags(false, false);
            return "Snapshot recording stopped";
        } catch (UnsatisfiedLinkError error) {
            snapshotApiAvailable = false;
            return "Snapshot API unavailable";
        }
    }

    private boolean pushSnapshotConfig() {
        if (!snapshotApiAvailable) return false;
        try {
            // tier 2, no memory budget, body states and substeps captured
            DataFlowBridge.dfPhysicsSnapshotConfigure(recording ? 1 : 0, 2, 0L, 1, 1, 0, 0, 4, 0, 0.2f, 0, 0.5f);
            return true;
        } catch (UnsatisfiedLinkError error) {
            snapshotApiAvailable = false;
            return false;
        }
    }

    @Override
    public String addSnapshotMarker(GraphPipelineManager pipeline, String label) {
        if (!recording) return "Snapshot recording is not active";
        if (!snapshotApiAvailable) return "Snapshot API unavailable";
        try {
            int debugFrame = -1;
            if (pipeline != null && pipeline.getFrameContext() != null) {
                debugFrame = pipeline.getFrameContext().get("physicsDebugFrameId", -1);
            }
            DataFlowBridge.dfPhysicsSnapshotAddMarker(debugFrame, 0,
                    label != null && !label.isBlank() ? label : "manual-marker");
            return "Snapshot marker added";
        } catch (UnsatisfiedLinkError error) {
            snapshotApiAvailable = false;
            return "Snapshot API unavailable";
        }
    }

    @Override
    public String exportSnapshot() {
        if (!snapshotApiAvailable) return "Snapshot API unavailable";
        Path dir = CsmClientEnvironment.gameDir().resolve(snapshotDirRelative).toAbsolutePath().normalize();
        String path = dir.toString();
        try {
            int result = DataFlowBridge.dfPhysicsSnapshotExport(path);
            if (result != 0) return "Snapshot export failed: code " + result;
            setRecordingFlags(false, false);
            recording = false;
            try {
                // Export provenance + attachment snapshot alongside physics
                Files.createDirectories(dir);
                MotionExporter.exportFrames(FrameBuffer.getFrameCount(), dir.resolve("blend_provenance.json"));
                PoseJsonExporter.exportFrames(FrameRecorder.getCount(), dir.resolve("attachment_snapshot.json"));
                return "Snapshot exported: " + path;
            } catch (IOException ex) {
                return "Snapshot exported, sidecar export failed: " + ex.getMessage();
            }
        } catch (UnsatisfiedLinkError error) {
            snapshotApiAvailable = false;
            return "Snapshot API unavailable";
        }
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
