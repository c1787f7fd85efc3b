/*
 * Drives the equipment editor with the sword PMX. It first exports with nothing bound, then binds
 * the sword's centre bone to 頭 with a 0 1 0 offset, keeps a draft and exports. It then reads the
 * config exported beside the model and the attachment snapshot. The snapshot's first frame has no
 * attachments, and its last frame shows the sword bound and placed.
 */
package example;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * K, Equipment: bind an equipment PMX to a bone, move it, keep a draft, export its config beside the model;
 * the running model then shows the part at the bound bone (the attachment snapshot records it).
 */
class EquipmentEditorJobTest {

    @Test
    void bindsMovesAndExportsAnEquipmentConfig(@TempDir Path game) throws Exception {
        Path pmx = TestAssets.pmx(game.resolve("mods/JaltaLix/models/tiny/tiny.pmx"));
        Path sword = TestAssets.pmx(game.resolve("mods/JaltaLix/equipments/sword/sword.pmx"));
        ModelRepo.choose(game, pmx.toString());

        // The first Export comes before any binding, so it must log Nothing bound to export. The
        // path, the bone name and the offset are typed into fields #1, #2 and #3 in that order.
        String out = ModGame.run(game, false, "wait 2; key O; wait 2; key K; click Equipment; click Export; type #1 "
                + sword.toAbsolutePath() + "; type #2 頭; click Bind; type #3 0 1 0; click Move; click Keep draft; click Export; "
                + "wait 3; close; key O; key U");
        assertTrue(out.contains("Nothing bound to export"), out);
        assertTrue(out.contains("Draft kept") && out.contains("Equipment config exported"), out);

        // The config is keyed by the equipment name, sword, and sits in equipments/sword.json next
        // to tiny.pmx.
        JsonObject config = JsonParser.parseString(Files.readString(pmx.getParent().resolve("equipments/sword.json")))
                .getAsJsonObject().getAsJsonObject("sword");
        JsonObject binding = config.getAsJsonArray("bindings").get(0).getAsJsonObject();
        assertEquals(TestAssets.CENTER, binding.get("key").getAsString());
        assertEquals(TestAssets.HEAD, binding.get("bone").getAsString());
        // Index 1 of the transform holds the 1 typed as the middle value of 0 1 0.
        assertEquals(1f, binding.getAsJsonArray("transform").get(1).getAsFloat());

        JsonArray frames = JsonParser.parseString(Files.readString(game.resolve("jaltalix_debug/physics_snapshots/attachment_snapshot.json")))
                .getAsJsonObject().getAsJsonArray("frames");
        assertEquals(0, frames.get(0).getAsJsonObject().getAsJsonArray("attachments").size(), "nothing exported yet");
        JsonObject part = frames.get(frames.size() - 1).getAsJsonObject().getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("equip:sword", part.get("key").getAsString());
        // Both sides are compared after toAbsolutePath and normalize, so relative or redundant
        // segments in the fixture path cannot break the match.
        assertEquals(sword.toAbsolutePath().normalize().toString(), part.get("equipModelPath").getAsString());
        assertTrue(part.get("skeletal").getAsBoolean());
        JsonObject bound = part.getAsJsonArray("bindings").get(0).getAsJsonObject();
        assertEquals(TestAssets.CENTER, bound.get("equipBoneName").getAsString());
        assertEquals(TestAssets.HEAD, bound.get("parentBoneName").getAsString());
        // the part's bound bone stands where the binding puts it on the (resting) head bone
        JsonArray center = part.getAsJsonArray("bones").get(0).getAsJsonObject().getAsJsonArray("finalWorldPosition");
        // The y of 1 is the same offset typed into field #3.
        assertEquals(0f, center.get(0).getAsFloat(), 1e-4f);
        assertEquals(1f, center.get(1).getAsFloat(), 1e-4f);
        assertEquals(0f, center.get(2).getAsFloat(), 1e-4f);
    }
}
