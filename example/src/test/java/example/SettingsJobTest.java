/*
 * Saves values from several Settings groups and checks that jaltalix.json holds them and the
 * runtime applies them. Load must read the scale back over a typed "abc", and an empty scale on a
 * later Save must leave 1.5 in place.
 */
package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Settings: values of each group saved to jaltalix.json and taken by the runtime, Load reads them back, a bad or empty number keeps the value. */
class SettingsJobTest {

    @Test
    void saveWritesAndAppliesLoadReadsBackAndBadNumbersKeepTheValue(@TempDir Path game) throws Exception {
        ModelRepo.write(game);
        // After the first Save, scale 1.5 is on disk. "abc" is typed and then Load replaces it.
        // The field is then cleared and saved, which must not overwrite 1.5.
        String out = ModGame.run(game, false, "wait 2; key K; wait 3; click Settings; type #3 mods/JaltaLix/motions2; "
                + "type #7 1.5; type #8 3.0; click Render mode: Lite; click Rain effects: ON; click Physics: ON; "
                + "click Auto battle mode: ON; type #10 40; click Save; wait 2; type #7 abc; click Load; wait 1; type #7 ; click Save; wait 1; quit");
        String config = ModelRepo.config(game);
        // Toggle buttons save the opposite of their label, for example "Rain effects: ON" becomes
        // false. The typed 40 is written as 40.0.
        for (String value : new String[]{"\"motionPath\": \"mods/JaltaLix/motions2\"", "\"scale\": 1.5", "\"renderMode\": \"npr\"",
                "\"rainEnabled\": false", "\"physicsEnabled\": false", "\"autoBattle\": false", "\"battleResetTicks\": 40.0",
                "\"thirdPersonCameraDistance\": 2.0"}) {
            assertTrue(config.contains(value), value + " in " + config);
        }
        assertTrue(out.contains("[JaltaLix] Render mode: NPR"), "the runtime takes the render mode");
        // The test requires the runtime to create the folder named by the saved motion path.
        assertTrue(Files.isDirectory(game.resolve("mods/JaltaLix/motions2")), "the runtime makes the new motion folder");
        // The slice runs from Load up to the last Save, so it shows only what Load put into the
        // fields.
        String loaded = out.substring(out.indexOf("> click Load"), out.lastIndexOf("> click Save"));
        assertTrue(loaded.contains("[field] 1.5\n") && !loaded.contains("[field] abc"), loaded);
    }
}
