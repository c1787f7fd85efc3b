/*
 * Switches the world pipeline once in Settings, records the drawn vertices before and after
 * walking, and then reads the main screen and the F4 HUD text from the printed output. This checks
 * that the worker both ran the graph and published copies the renderer drew.
 */
package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** With the world pipeline on async-cpu the graph runs on the worker; the model still follows the player and the perf HUD shows the worker. */
class WorldPipelineModeTest {

    @Test
    void asyncCpuRunsTheGraphOnTheWorker(@TempDir Path game) throws Exception {
        ModGame mod = new ModGame(game).write(true, ModGame.MODEL);
        List<float[]> drawn = new ArrayList<>();
        Runnable keep = () -> drawn.add(ModGame.drawnVertices());
        // keep runs twice, once standing and once after walking, so drawn holds exactly the two
        // arrays compared at the end.
        assertTrue(mod.run(true, List.of("wait 3", "key K", "click Settings", "click World pipeline: Synchronous", "click Save", "close", "close",
                "wait 5", keep, "move forward", "wait 10", keep, "key K", "close", "key F4", "wait 2", "quit")));
        String out = mod.printed.toString();

        // Only text from the last opened JaltaLix screen is used, which is the one opened after
        // walking.
        String main = out.substring(out.lastIndexOf("[Screen] JaltaLix"));
        // The pattern needs at least one nonzero digit in the worker time, so "worker 0.00ms"
        // fails.
        assertTrue(main.contains("body:walk") && main.matches("(?s).*\\| worker [0-9.]*[1-9][0-9.]*ms.*"), main);
        // Group 1 is the worker time, group 2 the publish time, and groups 3 to 6 the four async
        // counters. Only the first two counters are checked, and only text after the F4 echo is
        // searched.
        Matcher hud = Pattern.compile("worker ([0-9.]+)ms\\s+\\| publish ([0-9.]+)ms \\| gpu [0-9.]+ms \\| async S/P/R/D (\\d+)/(\\d+)/(\\d+)/(\\d+)")
                .matcher(out.substring(out.lastIndexOf("> key F4")));
        assertTrue(hud.find(), out);
        assertTrue(Float.parseFloat(hud.group(1)) > 0f, "worker time: " + hud.group());
        assertTrue(Integer.parseInt(hud.group(3)) > 0 && Integer.parseInt(hud.group(4)) > 0, "frames submitted to the worker and published: " + hud.group());
        // If the published copy stopped updating, both arrays would be equal.
        assertFalse(Arrays.equals(drawn.get(0), drawn.get(1)), "the published copy follows the walk");
    }
}
