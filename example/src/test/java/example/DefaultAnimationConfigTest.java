/*
 * Builds a game folder with one model and nine state motions, opens the model from the main
 * screen, and waits until the graph pipeline exists. Then checks that the bundled config was
 * seeded as animation_full.json and that animation.json was written from it with walk.vmd and the
 * fk default source.
 */
package example;

import com.zalbetro.ngengine.TestAssets;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A fresh game folder (a model and the state VMDs, no config; the player picks the model on the main screen):
 * the jar's default animation config is seeded, and the base flow's animation.json made from it.
 */
class DefaultAnimationConfigTest {

    @Test
    void theBundledAnimationConfigIsSeededAndAnimatesTheModel(@TempDir Path game) throws Exception {
        TestAssets.pmx(game.resolve(ModGame.MODEL));
        String[] names = {"stand", "walk", "run", "jump", "fall", "squat_LO", "sneaking_LO", "fly", "flying"};
        for (int i = 0; i < names.length; i++) {
            // Each motion gets its own half angle, 0.05 for stand up to 0.45 for flying, stored as
            // the sine and cosine of a unit rotation quaternion, so no two poses match.
            float half = 0.05f * (i + 1);
            float[] pose = {0, 0, 0, (float) Math.sin(half), 0, 0, (float) Math.cos(half)};
            TestAssets.vmd(game.resolve("mods/JaltaLix/motions/" + names[i] + ".vmd"), TestAssets.UPPER_BODY,
                    new int[] {0, 30}, new float[][] {pose, pose}, null);
        }
        ModGame mod = new ModGame(game);
        // A non-null graph pipeline marks the model as loaded.
        BooleanSupplier loaded = () -> CsmClientRuntime.graphPipeline() != null;
        // run itself must report success.
        assertTrue(mod.run(false, List.of("wait 2", "key K", "wait 3", "click Model", loaded,
                "wait 3", "key ESCAPE", "wait 3", "quit")));
        String out = mod.printed.toString();

        Path cfg = game.resolve("config/jaltalix");
        assertTrue(out.contains("Seeded bundled config default to: " + cfg.resolve("animation_full.json")), out);
        assertTrue(Files.readString(cfg.resolve("animation_full.json")).contains("stand.vmd"));
        String base = Files.readString(cfg.resolve("animation.json"));
        assertTrue(base.contains("\"walk.vmd\"") && base.contains("\"defaultSource\": \"fk\""), base);
    }
}
