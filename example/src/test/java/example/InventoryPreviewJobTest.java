/*
 * Runs the host with the model, opens the inventory with E and, one tick later, counts the
 * non-transparent pixels of the inventory preview texture. It expects the inventory message and
 * more than 1000 such pixels.
 */
package example;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** E opens the inventory, whose player preview shows the loaded model (drawn into the preview's texture). */
class InventoryPreviewJobTest {

    @Test
    void theInventoryPreviewShowsTheModel(@TempDir Path dir) throws Exception {
        // The count lives in a one-element array because the lambda can only capture effectively
        // final locals.
        int[] modelPixels = new int[1];
        Runnable preview = () -> {
            class_1011 image = ((class_1043) class_310.method_1551().method_1531().textures
                    .get(class_2960.method_60655("jaltalix", "inventory_world_preview"))).method_4525();
            for (int y = 0; y < image.method_4323(); y++) {
                // The top 8 bits of each packed pixel are tested, and a pixel counts when they are
                // non-zero.
                for (int x = 0; x < image.method_4307(); x++) if (image.method_61940(x, y) >>> 24 != 0) modelPixels[0]++;
            }
        };
        ModGame game = new ModGame(dir).write(true, ModGame.MODEL);
        // ModGame runs the Runnable at its place in the list, so the texture is read one tick
        // after E.
        assertTrue(game.run(false, List.of("wait 5", "key E", "wait 1", preview, "quit")));
        String out = game.printed.toString();
        assertTrue(out.contains("> key E\n[Inventory] the player preview shows the model (jaltalix:inventory_world_preview)\n[Screen] Inventory"), out);
        assertTrue(modelPixels[0] > 1000, "the model's pixels in the preview: " + modelPixels[0]);
    }
}
