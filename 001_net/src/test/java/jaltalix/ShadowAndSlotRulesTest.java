/*
 * Two sets of rules. ShadowRenderer is built from a ModelConfig and follows its shadow and render
 * mode on render and reload. In PBR mode its packManager lists the material folders under the
 * default PBR path and resolves the material file in each. AttachmentRenderState decides from an
 * arm slot and three flags whether a held item goes on the back, and checks descriptor keys for a
 * slot name.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShadowAndSlotRulesTest {
    @TempDir
    Path dir;

    @Test
    void shadowModeSetsTheShadowMapAndPbrModeThePacks() throws IOException {
        CsmClientEnvironment.register(dir.resolve("config"), dir);
        // The materials folder is placed under dir, where the registered environment makes the
        // pack manager look.
        Path materials = dir.resolve(ModelConfig.DEFAULT_PBR_MATERIALS_PATH);
        Files.createDirectories(materials.resolve("skin"));
        // The two folders hold different kinds of file, fx.txt in skin and an .emd in cloth;
        // resolve returns whichever one the folder has.
        Files.writeString(materials.resolve("skin/fx.txt"), "#define ALBEDO_MAP_FROM 0\n");
        Files.createDirectories(materials.resolve("cloth"));
        Files.writeString(materials.resolve("cloth/cloth.emd"), "[Effect]\nObj = cloth.fx\n");
        ModelConfig config = new ModelConfig();
        config.renderMode = ModelConfig.RENDER_MODE_PBR;
        config.shadowMode = ModelConfig.SHADOW_MODE_OFF;

        ShadowRenderer shadows = new ShadowRenderer(null, config);
        // With shadows off, render leaves the renderer disabled and not ready, while the PBR mode
        // still turns on the pack manager.
        shadows.render(new Matrix4f(), new Vector3f(0, 1, 0), 1, 20L, 0.5f, 0.2f);
        assertFalse(shadows.enabled);
        assertFalse(shadows.ready);
        assertTrue(shadows.packManager.enabled);
        // cloth is listed before skin although skin was created first.
        assertEquals(List.of(materials.resolve("cloth"), materials.resolve("skin")), shadows.packManager.entries);
        assertEquals(materials.resolve("skin/fx.txt"), shadows.packManager.resolve(Path.of("skin"), null));
        assertEquals(materials.resolve("cloth/cloth.emd"), shadows.packManager.resolve(Path.of("cloth"), null));

        config.shadowMode = ModelConfig.SHADOW_MODE_SIMPLIFIED;
        // reload picks up the changed mode on the same renderer: simplified gives one cascade,
        // native four.
        shadows.reload();
        assertEquals(1, shadows.cascadeCount);
        config.shadowMode = ModelConfig.SHADOW_MODE_NATIVE;
        shadows.reload();
        shadows.render(new Matrix4f(), new Vector3f(1, 0.1f, 0), 2, 40L, 0.5f, 0.2f);
        assertTrue(shadows.ready);
        assertEquals(4, shadows.cascadeCount);
        // The light direction (1, 0.1, 0) is nearly flat, and the intensity must then lie strictly
        // between 0 and 1.
        assertTrue(shadows.shadowIntensity > 0.0f && shadows.shadowIntensity < 1.0f, "a low light dims the shadow");
    }

    @Test
    void outOfBattleTheMainWeaponGoesOnTheBack() {
        AttachmentRenderState.ArmSlotInfo main = new AttachmentRenderState.ArmSlotInfo(class_1306.field_6183, new class_1799(), null, false, "main", true);
        AttachmentRenderState.ArmSlotInfo off = new AttachmentRenderState.ArmSlotInfo(class_1306.field_6182, new class_1799(), null, true, "off", false);
        // The main slot goes on the back when the first flag is set. The off slot needs the second
        // flag as well. With the first flag false, the main slot stays put even though the second
        // is set.
        assertTrue(AttachmentRenderState.shouldPlaceOnBack(main, true, false, true, class_1306.field_6183));
        assertFalse(AttachmentRenderState.shouldPlaceOnBack(off, true, false, true, class_1306.field_6183));
        assertTrue(AttachmentRenderState.shouldPlaceOnBack(off, true, true, true, class_1306.field_6183));
        assertFalse(AttachmentRenderState.shouldPlaceOnBack(main, false, true, true, class_1306.field_6183));

        // The key's leading chest segment makes it count for chest; main appears nowhere in it.
        List<AttachmentDescriptor> worn = List.of(new AttachmentDescriptor("chest:minecraft:elytra:back:0", "wings.pmx", "", "上半身2", null));
        assertTrue(AttachmentRenderState.containsSlot(worn, "chest"));
        assertFalse(AttachmentRenderState.containsSlot(worn, "main"));
    }
}
