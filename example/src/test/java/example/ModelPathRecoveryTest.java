/*
 * Points the config at a model path that does not exist while the same model sits in the repo. It
 * then expects a recovery message, the model drawn, and the found absolute path saved back to
 * jaltalix.json.
 */
package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A model path that moved is found again through the model registry and saved. */
class ModelPathRecoveryTest {

    @Test
    void aMovedModelIsFoundInTheRepository(@TempDir Path game) throws Exception {
        // The model itself is written at ModGame.MODEL, so only the configured path is stale.
        ModGame mod = new ModGame(game).write(true, "old/place/Tiny/Tiny.pmx");
        assertTrue(mod.run(false, List.of("wait 2", "quit")));
        String out = mod.printed.toString();
        String found = game.resolve(ModGame.MODEL).toAbsolutePath().toString();
        assertTrue(out.contains("Runtime model path recovered from model registry: " + found), out);
        assertTrue(out.contains("[Render] the model in place of the player"));
        // JSON escapes backslashes, so a Windows path appears doubled in the file. Elsewhere the
        // replace changes nothing.
        assertTrue(Files.readString(game.resolve("config/jaltalix/jaltalix.json")).contains(found.replace("\\", "\\\\")));
    }
}
