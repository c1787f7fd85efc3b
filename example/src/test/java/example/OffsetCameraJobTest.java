package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** With Settings camera distance 2.0 and rotation 30, the third-person camera is 8 blocks (twice the game's 4) from the player's eyes, turned 30 degrees. */
class OffsetCameraJobTest {

    @Test
    void theSavedDistanceAndRotationPlaceTheCamera(@TempDir Path dir) throws Exception {
        ModGame game = new ModGame(dir).write(false, ModGame.MODEL);
        // Field #8 is the distance and #9 the rotation in degrees.
        assertTrue(game.run(false, List.of("wait 1", "key K", "click Settings", "type #8 2.0", "type #9 30", "click Save", "close", "wait 1", "quit")));
        String out = game.printed.toString();
        // At 8 blocks turned 30 degrees: x = 8 sin 30 = 4.00, z = -8 cos 30 = -6.93; 1.62 is the
        // eye height.
        assertTrue(out.contains("[Camera] eye (4.00, 1.62, -6.93) looking (-0.00, -0.00, 1.00), 8.00 blocks from the player's eyes"), out);
    }
}
