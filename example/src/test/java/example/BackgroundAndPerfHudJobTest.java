/*
 * Runs the game with the Alpha model chosen, presses U twice inside the mod's screen and F4 twice
 * outside it, then checks the background mode by reflection and the printed log for action-bar and
 * perf HUD lines.
 */
package example;

import jaltalix.BackgroundRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** U inside the mod's screens cycles the background (and is no key binding there); F4 (dev) shows the perf HUD of the loaded model. */
class BackgroundAndPerfHudJobTest {

    @Test
    void uCyclesTheBackgroundAndF4ShowsThePerfHud(@TempDir Path game) throws Exception {
        ModelRepo.write(game);
        ModelRepo.choose(game, "mods/JaltaLix/pmxModels/Alpha/alpha.pmx");
        // backgroundMode is read as a static field, which is why getInt is passed null below.
        Field mode = BackgroundRenderer.class.getDeclaredField("backgroundMode");
        mode.setAccessible(true);
        String out = ModGame.run(game, true, "wait 5; key K; wait 1; key U; key U; key ESCAPE; key F4; wait 3; key F4; wait 1; quit");
        assertEquals(2, mode.getInt(null));
        // Log from the U presses up to ESCAPE; no action-bar line there shows U did not fire as a
        // key binding.
        String inScreen = out.substring(out.indexOf("> key U"), out.indexOf("> key ESCAPE"));
        assertFalse(inScreen.contains("[Action bar]"), inScreen);
        String hud = out.substring(out.indexOf("> key F4"));
        assertTrue(hud.contains("DF Perf HUD: On") && hud.contains("[HUD] DF PERF | alpha | "), hud);
        // (?s) lets the dots span lines, and calls [1-9] requires a nonzero draw-call count.
        assertTrue(hud.matches("(?s).*avatar [0-9.]+ms \\| draw .*calls [1-9].*hotspot: .*"), hud);
        assertFalse(hud.substring(hud.lastIndexOf("> key F4")).contains("[HUD]"), "F4 again hides it");
    }
}
