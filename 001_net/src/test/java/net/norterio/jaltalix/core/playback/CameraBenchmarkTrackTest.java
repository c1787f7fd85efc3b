/*
 * Checks that CameraBenchmarkTrack writes a camera VMD the native loader accepts, with as many
 * frames as the track reports, perspective at its start and orthographic at its end. Every frame
 * maps to one of five segment labels in order.
 */
package net.norterio.jaltalix.core.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CameraBenchmarkTrackTest {
    @Test
    void writesACameraVmdCoveringEverySegment(@TempDir Path dir) throws Exception {
        Path vmd = CameraBenchmarkTrack.ensureBenchmarkCameraVmd(dir.resolve("config"));
        assertTrue(CameraBenchmarkTrack.isBenchmarkPath(vmd.toString()));
        assertFalse(CameraBenchmarkTrack.isBenchmarkPath(dir.resolve("dance.vmd").toString()));

        // A fresh engine loads the file. A non-zero handle means it parsed.
        long handle = DataFlowBridge.dfVmdLoadFile(DataFlowBridge.dfEngineCreate(), vmd.toString());
        assertNotEquals(0L, handle);
        assertEquals(CameraBenchmarkTrack.totalFrames(), DataFlowBridge.dfVmdGetTotalFrames(handle));

        // Nine floats per camera sample; the asserts below read index 8 as the projection flag, 1
        // for perspective and 0 for orthographic.
        float[] sample = new float[9];
        assertTrue(DataFlowBridge.dfVmdEvaluateCamera(handle, 30f, sample));
        assertEquals(1f, sample[8], "perspective at the start");
        assertTrue(DataFlowBridge.dfVmdEvaluateCamera(handle, CameraBenchmarkTrack.totalFrames() - 1, sample));
        assertEquals(0f, sample[8], "orthographic at the end");

        // Insertion order keeps the labels in frame order, so the first element is the first
        // segment's label.
        Set<String> labels = new LinkedHashSet<>();
        for (int frame = 0; frame < CameraBenchmarkTrack.totalFrames(); frame++) {
            String label = CameraBenchmarkTrack.describeFrameDetailed(frame);
            assertFalse(label.isBlank(), "frame " + frame);
            labels.add(label);
        }
        assertEquals(5, labels.size());
        assertTrue(labels.iterator().next().startsWith("1/5 "));
        // One past the last frame lies outside every segment and gets an empty label.
        assertEquals("", CameraBenchmarkTrack.describeFrameDetailed(CameraBenchmarkTrack.totalFrames()));
    }
}
