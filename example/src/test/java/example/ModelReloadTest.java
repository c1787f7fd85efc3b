/*
 * Starts without the PMX, copies it in after two ticks and issues a reload. The player must be
 * drawn vanilla before the reload and as the model after it.
 */
package example;

import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A model that was missing at start is loaded by a resource reload (F3+T). */
class ModelReloadTest {

    @Test
    void aResourceReloadLoadsTheModel(@TempDir Path game) throws Exception {
        // Passing false to write leaves out the PMX but still writes the config that names it.
        ModGame mod = new ModGame(game).write(false, ModGame.MODEL);
        // Runnable.run cannot throw checked exceptions, so a failed copy is rethrown unchecked and
        // ends the run.
        Runnable copyModel = () -> {
            try {
                TestAssets.pmx(game.resolve(ModGame.MODEL));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        assertTrue(mod.run(false, List.of("wait 2", copyModel, "reload", "wait 2", "quit")));
        String out = mod.printed.toString();
        // The vanilla render must come before the reload command.
        assertTrue(out.indexOf("[Render] the vanilla player") < out.indexOf("> reload"), out);
        // The search starts at the reload, so a model render printed earlier cannot satisfy it.
        assertTrue(out.indexOf("[Render] the model in place of the player", out.indexOf("> reload")) > 0, out);
    }
}
