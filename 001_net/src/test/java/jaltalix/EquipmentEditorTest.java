/*
 * Drives the equipment editor screen by typing into its text fields and clicking its buttons by
 * label. It checks that restoring a kept draft brings back the earlier binding and editor state,
 * and that export writes that binding but leaves an unreadable config file untouched.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.zalbetro.ngengine.TestAssets;
import net.minecraft.class_11909;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EquipmentEditorTest {
    @TempDir
    Path dir;

    private AbstractConfigScreen openEditor() {
        // The parent is null and the model lies under the temporary folder, so configs are
        // exported to model/equipments there; both size fields are set before method_41843 runs.
        AbstractConfigScreen screen = new AbstractConfigScreen(null, dir.resolve("model/Model.pmx").toString());
        screen.field_22789 = 400;
        screen.field_22790 = 240;
        screen.method_41843();
        return screen;
    }

    private static void type(class_437 screen, int field, String text) {
        int index = field;
        for (class_364 widget : screen.method_25396()) {
            // Only text fields are counted, from zero: with field 1, the first field turns index
            // from 1 to 0 without matching and the second matches; index then goes negative, so no
            // later field is set too.
            if (widget instanceof class_342 f && index-- == 0) {
                f.method_1852(text);
            }
        }
    }

    // clicks the widget whose label is the given (untranslated) key
    private static void click(class_437 screen, String label) {
        for (class_364 widget : screen.method_25396()) {
            // Text fields are skipped and the label need only start with the key; the first match
            // is clicked one pixel inside its top-left corner, through the screen rather than the
            // widget.
            if (widget instanceof class_339 w && !(w instanceof class_342) && w.message().getString().startsWith(label)) {
                screen.method_25402(new class_11909(w.method_46426() + 1, w.method_46427() + 1, 0), false);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    void restoredDraftExportsWhatWasKept() throws IOException {
        Path sword = TestAssets.pmx(dir.resolve("Sword.pmx"));
        AbstractConfigScreen editor = openEditor();
        click(editor, "csm.screen.equipment.target");
        type(editor, 0, sword.toString());
        type(editor, 1, "左手首");
        click(editor, "csm.screen.equipment.bind");
        click(editor, "csm.screen.equipment.keep");
        // Built with the same arguments as the check after restore, so any difference must come
        // from the loaded path or the drafts.
        EditorState kept = EditorStates.buildModelData(editor.getLoadedEquipPath(), editor.getDrafts(), List.of(), List.of(),
                false, 0, -1, -1, new GizmoMode("左手首", "sword"), 0, AttachType.NONE, 0f, 0f, 0f, 0f, 1f);

        type(editor, 1, "頭");
        type(editor, 2, "0 5 0");
        click(editor, "csm.equip.gizmo.move");
        assertEquals("頭", editor.getModel().findBinding("センター").bone);
        click(editor, "csm.screen.equipment.restore");

        assertEquals(EquipTarget.LEFT_ITEM.key, editor.getSelectedEntry().target);
        assertEquals("左手首", editor.getModel().findBinding("センター").bone);
        assertTrue(EditorStates.statesEqual(kept, EditorStates.buildModelData(editor.getLoadedEquipPath(), editor.getDrafts(),
                List.of(), List.of(), false, 0, -1, -1, new GizmoMode("左手首", "sword"), 0, AttachType.NONE, 0f, 0f, 0f, 0f, 1f)));
        click(editor, "csm.screen.equipment.export");
        // The configs are read from model/equipments/Sword.json, named after the PMX file, and the
        // entry is looked up under the key sword.
        assertEquals("左手首", EquipmentModel.loadConfigs(dir.resolve("model/equipments"), sword)
                .get("sword").findBinding("センター").bone);

        // a config file that cannot be read is kept as it is, not overwritten by the export
        Path configs = dir.resolve("model/equipments/Sword.json");
        // The truncated JSON yields no configs, yet it is neither blank nor an empty object, so
        // the export must not replace it.
        Files.writeString(configs, "{\"shield\": {\"name\": \"shield\",");
        click(editor, "csm.screen.equipment.export");
        assertEquals("{\"shield\": {\"name\": \"shield\",", Files.readString(configs));
    }
}
