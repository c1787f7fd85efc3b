/*
 * Renders the main screen with the Alpha model current until its hsk badge is drawn. Then checks
 * which cert textures that last render used, and in what order.
 */
package example;

import jaltalix.MainScreen;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The main screen's certification badges of the current model. */
class CertBadgesJobTest {

    @Test
    void humanoidModelShowsItsBadges(@TempDir Path dir) throws Exception {
        ModGame game = new ModGame(dir).write(false, "mods/JaltaLix/pmxModels/Alpha/alpha.pmx");
        ModelRepo.write(dir);
        List<class_2960> drawn = new ArrayList<>();
        // Each call draws the screen, if it is the MainScreen, into a new context with the mouse
        // outside the window. It keeps only that render's textures, so the assertion sees the
        // final frame.
        BooleanSupplier badges = () -> {
            class_332 context = new class_332();
            if (class_310.method_1551().field_1755 instanceof MainScreen screen) screen.method_25394(context, -1, -1, 0f);
            drawn.clear();
            drawn.addAll(context.textures);
            return drawn.contains(class_2960.method_60655("jaltalix", "gui_cert_hsk"));
        };
        game.run(false, List.of("wait 2", "key K", badges, "quit"));
        // Order matters: the rgd badge is expected before hsk.
        List<String> certs = drawn.stream().map(Object::toString).filter(id -> id.contains("cert")).toList();
        assertEquals(List.of("jaltalix:gui_cert_rgd", "jaltalix:gui_cert_hsk"), certs, "a humanoid model with a ragdoll config, no camera, item bones or PBR");
    }
}
