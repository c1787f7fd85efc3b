package example;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Skeletal mode: an equipment config binding two bones of a strap to the left and the right wrist; each bone
 * follows its wrist as the standing motion swings the left arm, and the attachment snapshot keeps each bone's
 * binding record.
 */
class SkeletalEquipmentJobTest {

    @Test
    void aStrapBoundToBothWristsStretchesBetweenThem(@TempDir Path game) throws Exception {
        ModGame mod = new ModGame(game).write(false, ModGame.MODEL);
        // the player's third bone is its left wrist (3 above the upper body, turning with it), its fourth a right wrist at (1, 1, 0)
        Path pmx = TestAssets.pmx(game.resolve(ModGame.MODEL), TestAssets.CENTER, TestAssets.UPPER_BODY, "左手首", "右手首");
        // (0, 0, +-sin 0.25, cos 0.25) is a turn of +-0.5 rad about z. The upper body swings from
        // -0.5 rad at frame 0 to 0.5 at frame 15 and back at frame 30.
        float s = (float) Math.sin(0.25), c = (float) Math.cos(0.25);
        TestAssets.vmd(game.resolve("mods/JaltaLix/motions/stand.vmd"), TestAssets.UPPER_BODY, new int[] {0, 15, 30},
                new float[][] {{0, 0, 0, 0, 0, -s, c}, {0, 0, 0, 0, 0, s, c}, {0, 0, 0, 0, 0, -s, c}}, null);
        TestAssets.pmx(game.resolve("mods/JaltaLix/equipments/strap/strap.pmx"));
        Files.createDirectories(pmx.resolveSibling("equipments"));
        Files.writeString(pmx.resolveSibling("equipments/strap.json"), """
                {"strap": {"name": "strap", "bindings": [
                  {"key": "頭", "bone": "左手首", "transform": [0, 15, 0, 0, 0, 0, 1, 1, 1]},
                  {"key": "センター", "bone": "右手首", "transform": [1, 1.5, 0, 0, 0, 0, 1, 1, 1]}]}}""");

        // O starts recording, sleep 1 collects frames, O stops and U exports
        // attachment_snapshot.json.
        assertTrue(mod.run(false, List.of("wait 3", "key O", "sleep 1", "key O", "key U", "quit")));

        JsonArray frames = JsonParser.parseString(Files.readString(game.resolve("jaltalix_debug/physics_snapshots/attachment_snapshot.json")))
                .getAsJsonObject().getAsJsonArray("frames");
        // -Float.MAX_VALUE is the lowest float; Float.MIN_VALUE is the smallest positive one.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (JsonElement frame : frames) {
            JsonObject strap = frame.getAsJsonObject().getAsJsonArray("attachments").get(0).getAsJsonObject();
            assertEquals("equip:strap", strap.get("key").getAsString());
            JsonArray bones = strap.getAsJsonArray("bones");
            // Strap bone 2 was bound through key 頭 to the left wrist, and bone 0 through センター to
            // the right wrist.
            JsonObject left = bones.get(2).getAsJsonObject().getAsJsonObject("bindingDebug");
            JsonObject right = bones.get(0).getAsJsonObject().getAsJsonObject("bindingDebug");
            assertTrue(left.get("explicitBindingApplied").getAsBoolean() && right.get("explicitBindingApplied").getAsBoolean());
            assertEquals("左手首", left.get("bindingParentBoneName").getAsString());
            assertEquals("右手首", right.get("bindingParentBoneName").getAsString());
            // The middle bone has no binding in strap.json.
            assertFalse(bones.get(1).getAsJsonObject().getAsJsonObject("bindingDebug").get("explicitBindingApplied").getAsBoolean());
            // the third bone sits on the left wrist, 3 from the upper body's joint; the first 0.5 above the right wrist
            float[] top = floats(bones.get(2), "finalWorldPosition");
            assertArrayEquals(floats(left, "boundParentWorldPosition"), top, 1e-4f);
            // The left wrist keeps its distance of 3 from the upper body's joint at (0, 12) while
            // it turns.
            assertEquals(3f, (float) Math.hypot(top[0], top[1] - 12f), 1e-3f);
            assertArrayEquals(new float[] {1, 1.5f, 0}, floats(bones.get(0), "finalWorldPosition"), 1e-4f);
            // the unbound middle bone keeps its rest offset (0, 2, 0) from the first
            assertArrayEquals(new float[] {1, 3.5f, 0}, floats(bones.get(1), "finalWorldPosition"), 1e-4f);
            minX = Math.min(minX, top[0]);
            maxX = Math.max(maxX, top[0]);
        }
        // At +-0.5 rad and radius 3, x runs between about -1.44 and 1.44, a spread of about 2.9,
        // well over 1.
        assertTrue(frames.size() > 5 && maxX - minX > 1f, "the left wrist swings: x from " + minX + " to " + maxX);
    }

    /**
     * Reads the first three entries of the named array as x, y, z.
     */
    private static float[] floats(JsonElement object, String name) {
        JsonArray array = object.getAsJsonObject().getAsJsonArray(name);
        return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }
}
