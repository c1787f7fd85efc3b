/*
 * Drives the gesture editor through the host with a scripted command string, then checks three
 * things. The slot file written beside Alpha's model must hold both slots. The printed output must
 * show save, play and stop messages and an advancing preview frame. Load must restore a field that
 * was edited after saving.
 */
package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Gesture editor: two slots saved beside the model, read back by Load; Preview plays the slot's VMD, Stop stops it. */
class GestureEditorJobTest {

    @Test
    void slotsSaveLoadAndPreview(@TempDir Path game) throws Exception {
        ModelRepo.write(game);
        ModelRepo.choose(game, "mods/JaltaLix/pmxModels/Alpha/alpha.pmx");
        // Slot 1 is filled, ">" moves to slot 2 and Save stores both slots. "<" then returns to
        // slot 1 so that Preview plays Wave. Typing "Changed" before Load gives Load a value to
        // overwrite.
        String out = ModGame.run(game, false, "wait 5; key K; wait 2; click Gestures; type #1 Wave; type #2 wave.vmd; click [ ] Loop; type #3 5; "
                + "click >; type #1 Bow; type #2 bow.vmd; click [ ] Upper body only; click Save; click <; click Preview; wait 5; wait 5; "
                + "click Stop; type #1 Changed; click Load; wait 1; quit");
        // Stripping all whitespace makes the substring checks independent of how the JSON is
        // indented.
        String slots = Files.readString(ModelRepo.repo(game).resolve("Alpha/gesture_slots.json")).replaceAll("\\s+", "");
        // The expected text stops after upperBodyOnly without a closing brace, so further fields
        // such as loopStartFrame may follow it.
        assertTrue(slots.contains("{\"name\":\"Wave\",\"vmd\":\"wave.vmd\",\"loop\":true,\"upperBodyOnly\":false"), slots);
        assertTrue(slots.contains("\"loopStartFrame\":5"), slots);
        assertTrue(slots.contains("{\"name\":\"Bow\",\"vmd\":\"bow.vmd\",\"loop\":false,\"upperBodyOnly\":true"), slots);
        assertTrue(out.contains("| Gestures saved") && out.contains("| Playing [Wave]") && out.contains("| Stopped"), out);
        // ModelRepo writes wave.vmd with keyframes at 0 and 30, so 31 frames. A frame number
        // starting with 1-9 proves playback moved past frame 0.
        assertTrue(out.matches("(?s).*\\| Frame [1-9]\\d* / 31\n.*"), "the preview advances");
        // Only output from Load onward counts, so the earlier "Wave" field cannot satisfy the
        // check.
        String loaded = out.substring(out.indexOf("> click Load"));
        assertTrue(loaded.contains("[field] Wave\n") && loaded.contains("| Gestures loaded"), loaded);
    }
}
