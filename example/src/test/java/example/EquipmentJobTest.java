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
 * The player takes the item an equipment config names; its equipment PMX is attached to the configured bone
 * (the attachment snapshot shows where it was drawn); B toggles battle mode while it is held.
 */
class EquipmentJobTest {

    @Test
    void theHeldItemsEquipmentPmxIsAttachedToItsBone(@TempDir Path game) throws Exception {
        Path pmx = TestAssets.pmx(game.resolve("mods/JaltaLix/models/tiny/tiny.pmx"));
        Path sword = TestAssets.pmx(game.resolve("mods/JaltaLix/equipments/sword/sword.pmx"));
        ModelRepo.choose(game, pmx.toString());
        // The item config lives in equipments/items beside the chosen model.
        Path items = Files.createDirectories(pmx.getParent().resolve("equipments/items"));
        // right_item holds one entry, so the attachment key below ends in index 0.
        Files.writeString(items.resolve("minecraft_iron_sword.json"), """
                {"item": "minecraft:iron_sword", "targets": {"right_item": [
                  {"name": "sword", "model": {"name": "sword", "parent": "頭", "bindings": []}}]}}""");

        // The item is taken before B is pressed, because battle mode toggles only while the item
        // is held.
        String out = ModGame.run(game, false,
                "wait 2; key O; wait 2; item minecraft:iron_sword; move forward; wait 3; key B; wait 2; key O; key U");
        assertTrue(out.contains("[Action bar] [JaltaLix] Battle: On"), out);

        JsonArray frames = JsonParser.parseString(Files.readString(game.resolve("jaltalix_debug/physics_snapshots/attachment_snapshot.json")))
                .getAsJsonObject().getAsJsonArray("frames");
        // The first recorded frame comes before the item is taken.
        assertEquals(0, frames.get(0).getAsJsonObject().getAsJsonArray("attachments").size(), "nothing held yet");
        JsonObject attached = frames.get(frames.size() - 1).getAsJsonObject().getAsJsonArray("attachments").get(0).getAsJsonObject();
        // The key joins main, the item id, the target name and the entry's index in that target.
        assertEquals("main:minecraft:iron_sword:right_item:0", attached.get("key").getAsString());
        assertEquals(sword.toAbsolutePath().normalize().toString(), attached.get("equipModelPath").getAsString());
        // drawn where the head bone (rest y 15) is posed: the default animation config drives the body by FK
        // (no motion-matching root bias), so the model stands at its rest height
        JsonArray matrix = attached.getAsJsonArray("modelTransform");
        // Index 13 holds the y translation of the 4 × 4 transform in column-major order. A value
        // of 0 means no root offset was added.
        assertEquals(0f, matrix.get(13).getAsFloat(), 1e-4f);
    }
}
