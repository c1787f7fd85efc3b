/*
 * Runs one scripted session through the snapshot keys, then checks the action-bar messages it
 * printed and the two JSON files left in the export folder.
 */
package example;

import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** In a normal install: O records while the model walks, I marks, O stops, U exports the snapshot and its sidecars. */
class SnapshotJobTest {

    @Test
    void recordsMarksAndExportsTheWalkedFrames(@TempDir Path game) throws Exception {
        // TestAssets.pmx writes the model at this path and returns it; the returned path's file
        // name must later appear inside the exported attachment snapshot.
        Path pmx = TestAssets.pmx(game.resolve("mods/JaltaLix/models/tiny/tiny.pmx"));
        ModelRepo.choose(game, pmx.toString());
        String out = ModGame.run(game, false, "wait 3; key O; move forward; wait 10; key I; wait 5; key O; key U");

        assertTrue(out.contains("[Action bar] [JaltaLix] Snapshot recording started"), out);
        assertTrue(out.contains("[Action bar] [JaltaLix] Snapshot marker added"), out);
        assertTrue(out.contains("[Action bar] [JaltaLix] Snapshot recording stopped"), out);
        Path dir = game.resolve("jaltalix_debug/physics_snapshots");
        // The export message must print the folder in absolute, normalized form, so the expected
        // text is built from the resolved folder the same way.
        assertTrue(out.contains("[Action bar] [JaltaLix] Snapshot exported: " + dir.toAbsolutePath().normalize()), out);
        String provenance = Files.readString(dir.resolve("blend_provenance.json"));
        String attachments = Files.readString(dir.resolve("attachment_snapshot.json"));
        // Only the presence of these keys and of the model's file name is checked, not their
        // values.
        assertTrue(provenance.contains("\"frameId\""), provenance);
        assertTrue(attachments.contains("\"frameIndex\"") && attachments.contains(pmx.getFileName().toString()), attachments);
    }
}
