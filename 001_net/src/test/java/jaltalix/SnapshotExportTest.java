/*
 * Records frames into the static FrameBuffer and FrameRecorder and checks the JSON that
 * MotionExporter and PoseJsonExporter write from them. Both recorders keep state between tests, so
 * stopRecording turns recording off after each one. A FrameBuffer frame is opened with beginFrame,
 * filled, and closed with endFrame. A FrameRecorder frame goes through beginFrame,
 * recordAttachment and commitFrame, and frames are kept only while recording is on.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotExportTest {
    @AfterEach
    void stopRecording() {
        // Both recorders are static, so leaving one recording would carry frames into the next
        // test.
        FrameBuffer.setRecording(false, true);
        FrameRecorder.setRecording(false, true);
    }

    @Test
    void provenanceExportHoldsWhatTheNodesRecorded(@TempDir Path dir) throws Exception {
        FrameBuffer.setRecording(true, true);
        for (int frame = 0; frame < 3; frame++) {
            // Time steps by 0.5 per frame; the exported frame id follows the loop index, so the
            // last frame has id 2.
            FrameBuffer.beginFrame(frame * 0.5, 0.016f);
            FrameBuffer.setStates("idle", "free", "none", "none");
            FrameBuffer.addExpressionClip("blink", "expr/blink.vmd", true, 2, "add", 0.5f, true, 3f, 10f, false);
            // 65 morph weights, one more than the 64 the export lists; the extra one shows up as
            // outputMorphOverflow 1.
            for (int morph = 0; morph < 65; morph++) FrameBuffer.addMorphWeight(morph, "m" + morph, 0.1f);
            // Role 6 gets one contribution with weight 0.25 and position (1, 2, 3), and a final
            // rotation (0, 0, 0, 1) and position (4, 5, 6); it is exported as the first bone,
            // named Head.
            FrameBuffer.addContribution(6, "HumanoidBlend.A", "inputA", 0.25f, 0f, 0f, 0f, 1f, 1f, 2f, 3f);
            FrameBuffer.setRoleFinal(6, true, 0f, 0f, 0f, 1f, 4f, 5f, 6f);
            FrameBuffer.endFrame();
        }
        Path file = dir.resolve("blend_provenance.json");
        MotionExporter.exportFrames(FrameBuffer.getFrameCount(), file);

        JsonArray frames = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
        assertEquals(3, frames.size());
        // This export lists frames newest first, so index 0 is frame id 2.
        JsonObject latest = frames.get(0).getAsJsonObject();
        assertEquals(2, latest.get("frameId").getAsInt());
        assertEquals("idle", latest.get("bodyState").getAsString());

        JsonObject expression = latest.getAsJsonObject("expression");
        JsonObject clip = expression.getAsJsonArray("clips").get(0).getAsJsonObject();
        assertEquals("expr/blink.vmd", clip.get("vmdPath").getAsString());
        assertTrue(clip.get("loop").getAsBoolean());
        assertEquals(2, clip.get("priority").getAsInt());
        assertEquals("add", clip.get("blendMode").getAsString());
        assertEquals(0.5f, clip.get("weight").getAsFloat());
        assertEquals(64, expression.getAsJsonArray("outputMorphs").size());
        assertEquals(1, expression.get("outputMorphOverflow").getAsInt());

        JsonObject head = latest.getAsJsonArray("bones").get(0).getAsJsonObject();
        assertEquals("Head", head.get("name").getAsString());
        assertEquals("[0.0,0.0,0.0,1.0]", head.get("finalRot").toString());
        assertEquals("[4.0,5.0,6.0]", head.get("finalPos").toString());
        JsonObject contribution = head.getAsJsonArray("contributions").get(0).getAsJsonObject();
        assertEquals("HumanoidBlend.A", contribution.get("stage").getAsString());
        assertEquals(0.25f, contribution.get("weight").getAsFloat());
        assertEquals("[1.0,2.0,3.0]", contribution.get("pos").toString());
    }

    @Test
    void attachmentSnapshotKeepsTheLast600Frames(@TempDir Path dir) throws Exception {
        // Recording is still off, so this committed frame is discarded.
        FrameRecorder.beginFrame(1L, 0, 0.0, 0.016f, "base.pmx");
        FrameRecorder.commitFrame();
        assertEquals(0, FrameRecorder.getCount(), "nothing is kept while not recording");

        FrameRecorder.setRecording(true, true);
        // 605 frames go into a store that keeps 600. Serials 100 to 104 are dropped, so the oldest
        // kept serial is 105 and the newest physics frame id is 604.
        for (int frame = 0; frame < 605; frame++) {
            FrameRecorder.beginFrame(100L + frame, frame, frame / 60.0, 1f / 60f, "base.pmx");
            // A translation by (1, 2, 3); in JOML's column-major order it lands at indices 12, 13
            // and 14 of the exported 16 values.
            FrameRecorder.recordAttachment(new AttachedItem("hat", "hat.pmx", "res.pmx", 0f, 1f, 0f, null, 1f, 1f, 1f),
                    new Matrix4f().translation(1f, 2f, 3f));
            FrameRecorder.commitFrame();
        }
        assertEquals(600, FrameRecorder.getCount());

        Path file = dir.resolve("attachment_snapshot.json");
        PoseJsonExporter.exportFrames(FrameRecorder.getCount(), file);
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(600, root.get("frameCount").getAsInt());
        JsonArray frames = root.getAsJsonArray("frames");
        // Unlike the provenance export, this one lists the oldest frame first.
        assertEquals(105L, frames.get(0).getAsJsonObject().get("frameSerial").getAsLong(), "oldest kept first");
        JsonObject last = frames.get(599).getAsJsonObject();
        assertEquals(604, last.get("physicsFrameId").getAsInt());
        assertEquals("base.pmx", last.get("baseModelPath").getAsString());

        JsonObject hat = last.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("hat", hat.get("key").getAsString());
        assertFalse(hat.get("skeletal").getAsBoolean());
        JsonArray model = hat.getAsJsonArray("modelTransform");
        assertEquals(1f, model.get(12).getAsFloat());
        assertEquals(2f, model.get(13).getAsFloat());
        assertEquals(3f, model.get(14).getAsFloat());
    }
}
