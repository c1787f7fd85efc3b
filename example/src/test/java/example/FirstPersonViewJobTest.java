/*
 * Switches to first person with the setting off, then turns First person model on and saves it,
 * then switches on to third person. Checks the render messages in the log and the saved config.
 */
package example;

import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** With "First person model" on and saved, F5 into first person shows the model's own body instead of the hands. */
class FirstPersonViewJobTest {

    @Test
    void inFirstPersonTheModelsBodyReplacesTheHands(@TempDir Path game) throws Exception {
        Path pmx = TestAssets.pmx(game.resolve("mods/JaltaLix/pmxModels/tiny/tiny.pmx"));
        ModelRepo.choose(game, pmx.toString());

        String out = ModGame.run(game, false, "wait 3; key F5; wait 1; key K; click Settings; "
                + "click First person model: OFF; click Save; close; wait 1; key F5; wait 1; quit");

        // Later searches start from this match, which keeps them in order; first > 0 also rules
        // out a missing match, which would give -1.
        int first = out.indexOf("> key F5\n[View] first person\n[Render] the vanilla hands (first person)");
        assertTrue(first > 0, "first person with the setting off: the game's hands");
        assertTrue(Files.readString(game.resolve("config/jaltalix/jaltalix.json")).contains("\"firstPerson\": true"), "the setting saves");
        // Searched from the first match onward, the body render must also come after the Save
        // click.
        int body = out.indexOf("[Render] the model's body seen from its eyes (first person)", first);
        assertTrue(body > out.indexOf("> click Save"), "saved, the view is the model's body");
        assertTrue(out.indexOf("> key F5\n[View] third person\n[Render] the model in place of the player", body) > 0, "F5 again: third person");
    }
}
