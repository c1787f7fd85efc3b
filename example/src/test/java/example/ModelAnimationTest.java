/*
 * Starts the host with a tiny model and drives the player through idle, walk, run and jump. It
 * samples the uploaded vertices twice and checks several outcomes. The mod's folders and config
 * must exist, the state names must appear in order on the main screen, the two samples must
 * differ, and the native engine must shut down.
 */
package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The mod starts, loads the configured model, animates it by the player's state and shuts down. */
class ModelAnimationTest {

    @Test
    void theModelIsDrawnAndFollowsThePlayer(@TempDir Path game) throws Exception {
        ModGame mod = new ModGame(game).write(true, ModGame.MODEL);
        List<float[]> drawn = new ArrayList<>();
        Runnable keep = () -> drawn.add(ModGame.drawnVertices());
        assertTrue(mod.run(false, List.of("wait 3", "key K", "close", keep,
                "move forward", "wait 10", "key K", "close", keep,
                "hold LEFT_CONTROL", "wait 5", "key K", "close",
                "release LEFT_CONTROL", "move stop", "wait 20", "jump", "key K", "close", "quit")));
        String out = mod.printed.toString();

        // ModGame.write creates only some of these folders, so equipments, bgms and PBR_materials
        // must come from the run itself.
        for (String folder : List.of("pmxModels", "motions", "equipments", "bgms", "PBR_materials", "mmdb3")) {
            assertTrue(Files.isDirectory(game.resolve("mods/JaltaLix").resolve(folder)), folder);
        }
        // ModGame writes animation_full.json, so animation.json is expected to be created by the
        // mod.
        assertTrue(Files.exists(game.resolve("config/jaltalix/animation.json")));
        assertTrue(out.contains("[Render] the model in place of the player"), out);
        // Each index is the first appearance of that state. The order idle < walk < run follows
        // the input sequence.
        int idle = out.indexOf("body:idle"), walk = out.indexOf("body:walk"), run = out.indexOf("body:run");
        assertTrue(idle > 0 && walk > idle && run > walk, "states shown on the main screen");
        // The jump is searched for only after the run's position.
        assertTrue(out.indexOf("body:jump", run) > run, "jump after the run");
        assertFalse(java.util.Arrays.equals(drawn.get(0), drawn.get(1)), "the walk motion moves the upper body");
        assertTrue(out.contains("Native engine shut down."));
    }
}
