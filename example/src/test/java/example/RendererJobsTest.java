/*
 * Sets up a tiny model with a PBR material folder and runs the host in development mode. It
 * presses the renderer keys and saves Render Settings. Then it checks the action bar and HUD
 * messages, a placeholder followed by the model again after saving, and the render values written
 * to jaltalix.json.
 */
package example;

import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The renderer's jobs, in one development run of the host with a tiny model. */
class RendererJobsTest {

    @Test
    void drawsTheModelAndFollowsTheRenderSettings(@TempDir Path game) throws Exception {
        // createDirectories returns the folder, so the PMX lands at pmxModels/tiny/tiny.pmx.
        Path pmx = TestAssets.pmx(Files.createDirectories(game.resolve("mods/JaltaLix/pmxModels/tiny")).resolve("tiny.pmx"));
        Path pbr = Files.createDirectories(game.resolve("pbr/metal"));
        // resolveSibling places tiny.emd in pbr, beside the metal folder, not inside it.
        Files.writeString(pbr.resolveSibling("tiny.emd"), "[Effect]\nObj = $(Path)materials/metal/material.fx\n");
        Files.writeString(pbr.resolve("material.fx"), "#define ALBEDO_MAP_FROM 3\nconst float metalness = 0.8;\n");
        // The config gets the full path from the temp folder, not a game-relative one.
        ModelRepo.choose(game, pmx.toString());

        String out = ModGame.run(game, true, "wait 2; key F8; key F8; key F8; key F9; key F10; key F11; hold LEFT_SHIFT; key F7; release LEFT_SHIFT; "
                + "key K; click Settings; click Shadow: Native; click Rain effects: ON; type #6 pbr; click Save; wait 3; close; wait 1");

        assertTrue(out.contains("[Host] window opened: OpenGL"), out);
        int model = out.indexOf("[Render] the model in place of the player");
        assertTrue(model > 0, out);
        for (String mode : List.of("NPR", "PBR", "RAW")) assertTrue(out.contains("[Action bar] [JaltaLix] Render: " + mode), out);
        assertTrue(out.contains("[Action bar] [JaltaLix] Shadow: "), out);
        assertTrue(out.contains("[Action bar] [JaltaLix] Normal: "), out);
        assertTrue(out.contains("[HUD] RAIN DEBUG | "), out);
        // In this environment the capture is expected to fail to start, and the test requires that
        // message.
        assertTrue(out.contains("[Action bar] [JaltaLix] Ultra rain capture: failed to start"), out);
        // The placeholder is searched for only after the first model render, so it belongs to the
        // reload after Save.
        int placeholder = out.indexOf("[Render] the placeholder box (model loading)", model);
        assertTrue(placeholder > 0, out);
        assertTrue(out.indexOf("[Render] the model in place of the player", placeholder) > 0, out);
        assertTrue(out.contains("| status: On") && out.contains("| status: Off"), out);
        String config = Files.readString(game.resolve("config/jaltalix/jaltalix.json"));
        // These values follow the Settings clicks: "Shadow: Native" is saved as off and "Rain
        // effects: ON" as false.
        assertTrue(config.contains("\"shadowMode\": \"off\""), config);
        assertTrue(config.contains("\"rainEnabled\": false"), config);
        assertTrue(config.contains("\"renderMode\": \"lite\""), config);
    }
}
