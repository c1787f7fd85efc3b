/*
 * Builds a model, a head motion, a matching camera motion and a one-second WAV in a fresh game
 * folder. It then drives the menus to pick the BGM and the motion, and reads the printed output to
 * check the saved setting, the countdown, the camera values and the stop from the wheel. Several
 * checks locate text relative to echoed commands such as "> wait 19" or "> mouse click", so the
 * order of the script's commands matters to them.
 */
package example;

import com.zalbetro.ngengine.TestAssets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** A VMD picked in the Animation tab plays after a countdown with its camera and the BGM chosen in Settings; the wheel stops it. */
class VmdPlaybackJobTest {

    @Test
    void aPickedVmdPlaysWithItsCameraAndTheChosenBgm(@TempDir Path game) throws Exception {
        Path assets = game.resolve("mods/JaltaLix");
        TestAssets.pmx(assets.resolve("pmxModels/tiny/tiny.pmx"));
        // Two key frames, at 0 and 90, for the head bone only.
        TestAssets.vmd(assets.resolve("motions/dance.vmd"), TestAssets.HEAD, new int[]{0, 90},
                new float[][]{{0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0.7071f, 0, 0.7071f}}, null);
        // The assertions below read 10 of these units as 0.8 blocks and 30 as 2.4, a scale of 0.08
        // blocks per unit. The last value rises from 30 to 60 over the 90 frames, and the FOV
        // check expects a value between those ends once playback has run a while.
        TestAssets.vmdCamera(assets.resolve("motions/dance_Camera.vmd"), new int[]{0, 90},
                new float[][]{{-30, 0, 10, 0, 0, 0, 0, 30}, {-30, 0, 10, 0, 0, 0, 0, 60}});
        // 16000 zero bytes at 16-bit mono and 8000 Hz make 2 bytes per frame, so 8000 frames and
        // one second of silence; 8000 is also the frame length passed to the stream.
        byte[] pcm = new byte[16000];
        Files.createDirectories(assets.resolve("bgms"));
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, assets.resolve("bgms/song.wav").toFile());

        // The waits after picking the motion are split into 39, 19 and 1 so that each countdown
        // message appears directly after its own echoed wait. The final R, mouse move and click
        // open the wheel and press the entry that must stop playback.
        String out = ModGame.run(game, false, "key K; click Model; sleep 2; close; key K; click Settings; click Select playback BGM; "
                + "click song.wav; click Save; close; key K; click Animation; click dance.vmd; wait 39; wait 19; wait 1; sleep 1; "
                + "key R; mouse 427 240; mouse click; wait 1; quit");

        // The setting is stored as the bare file name, not a path into the bgms folder.
        assertTrue(Files.readString(game.resolve("config/jaltalix/jaltalix.json")).contains("\"playbackBgmPath\": \"song.wav\""));
        assertTrue(out.contains("[HUD] [JaltaLix] Starting in 2\n  | Animation: dance.vmd\n  | Camera: dance_Camera.vmd | BGM: song.wav"), "countdown");
        assertTrue(out.contains("> wait 19\n[HUD] [JaltaLix] Starting in 1"), "countdown");
        String started = "[Action bar] [JaltaLix] Playback started: dance.vmd / Camera dance_Camera.vmd / BGM song.wav";
        // Either the start message or a BGM log line may come first after the last wait; the next
        // check still requires the start message somewhere in the output.
        assertTrue(out.contains("> wait 1\n" + started) || out.contains("> wait 1\n[JaltaLix BGM]"), "starts after 60 ticks");
        assertTrue(out.contains(started));
        // The search starts at "> sleep 1", so the matched camera line comes from after playback
        // began. Groups 1 to 3 are the eye coordinates and group 4 is the FOV.
        Matcher camera = Pattern.compile("\\[Camera] VMD camera: eye \\((\\S+), (\\S+), (\\S+)\\) .*FOV (\\S+)").matcher(out.substring(out.indexOf("> sleep 1")));
        assertTrue(camera.find(), "the VMD camera drives the view");
        assertEquals(0.8, Double.parseDouble(camera.group(2)), 0.01, "10 MMD units up = 0.8 blocks");
        assertEquals(2.4, Double.parseDouble(camera.group(3)), 0.01, "30 units from the centre, in front of the player");
        assertTrue(Double.parseDouble(camera.group(4)) > 35 && Double.parseDouble(camera.group(4)) < 60, "FOV on its way from 30 to 60");
        assertTrue(out.contains("  | Stop\n[Mouse] released"), "the wheel offers Stop while playing");
        assertTrue(out.contains("> mouse click\n[Action bar] [JaltaLix] Playback stopped"));
        // No camera line may follow the stop click.
        assertFalse(out.substring(out.indexOf("> mouse click")).contains("[Camera]"), "the camera is back to the game's");
    }
}
