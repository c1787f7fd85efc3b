/*
 * Checks two rules. The first is which draw callback RenderOutcome.select runs for a render mode
 * depending on whether a shader pack is active; the path helper records which callback ran. The
 * second is how EmdFileParser finds each material's .fx from an .emd and how FxFileParser reads
 * one into a PBR layer; those files are written into a temp root and read back.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderPathAndMaterialRulesTest {

    /** The draw path: vanilla unless a shader pack is active; then pass-through (lite) or the full pipeline (NPR/PBR). */
    @Test
    void renderPathFollowsTheModeAndTheShaderPack() {
        assertEquals(ShaderApi.RenderMode.VANILLA, IrisShaderApi.INSTANCE.getRenderMode(true)); // no Iris here
        assertEquals("vanilla", path(ShaderApi.RenderMode.VANILLA, true));
        assertEquals("vanilla", path(ShaderApi.RenderMode.IRIS_MRT, false));
        assertEquals("full", path(ShaderApi.RenderMode.IRIS_MRT, true));
        assertEquals("passthrough", path(ShaderApi.RenderMode.IRIS_PASSTHRU, true));
        List<String> drawn = new ArrayList<>();
        // The third callback, the vanilla draw, returns false here. In that case neither of the
        // last two callbacks runs and the result reports nothing drawn.
        RenderOutcome.Result none = RenderOutcome.select(ShaderApi.RenderMode.VANILLA, false, () -> true, () -> true,
                () -> false, () -> drawn.add("equipment"), () -> drawn.add("physics"));
        assertFalse(none.drawn);
        assertTrue(drawn.isEmpty(), "nothing more is drawn when the model is not");
    }

    private static String path(ShaderApi.RenderMode target, boolean shaderActive) {
        // Each of the first three callbacks stores its name in the one-element array and returns
        // true, so the array holds whichever path select took.
        String[] taken = new String[1];
        RenderOutcome.Result result = RenderOutcome.select(target, shaderActive,
                () -> (taken[0] = "passthrough") != null, () -> (taken[0] = "full") != null,
                () -> (taken[0] = "vanilla") != null, () -> { }, () -> { });
        assertTrue(result.drawn);
        return taken[0];
    }

    /** A model's .emd names each material's .fx ($(Path) is the PBR materials folder); the .fx gives its PBR layer. */
    @Test
    void emdNamesTheMaterialFilesAndFxGivesTheLayer(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("metal"));
        Path emd = Files.writeString(root.resolve("model.emd"),
                "[Info]\nObj = ignored.fx\n[Effect]\nObj = $(Path)Materials/metal/material.fx\nObj[1] = local.fx\n");
        // Only [Effect] entries count, and the [Info] one is ignored. Obj sets the file for every
        // material and Obj[1] overrides material 1, so three materials give default, local,
        // default. $(Path)Materials/metal/material.fx resolves to root/metal/material.fx.
        String[] paths = EmdFileParser.readMaterialPaths(emd.toString(), root.toString(), 3);
        assertArrayEquals(new String[]{root.resolve("metal/material.fx").toString(), root.resolve("local.fx").toString(),
                root.resolve("metal/material.fx").toString()}, paths);

        Files.writeString(root.resolve("metal/material.fx"), "#define ALBEDO_MAP_FROM 3\n#define ALBEDO_MAP_APPLY_SCALE 1\n"
                + "const float3 albedo = float3(1.0, 0.5, 0.25);\nconst float metalness = 0.8;\nconst float smoothness = 0.6;\n"
                + "// const float metalness = 0.1;\n");
        // The commented-out metalness line is ignored, so 0.8 stands. albedoB is the third float3
        // component (0.25), and the ALBEDO_MAP_APPLY_SCALE define gives albedoApplyScale 1.
        FxData layer = FxFileParser.parse(paths[0], root);
        assertNotNull(layer);
        assertEquals(0.8f, layer.metalness, 1e-6);
        assertEquals(0.6f, layer.smoothness, 1e-6);
        assertEquals(0.25f, layer.albedoB, 1e-6);
        assertEquals(1, layer.albedoApplyScale);

        Files.writeString(root.resolve("local.fx"), "const float metalness = 1.0;\n");
        // A file holding only a metalness constant and no map defines gives null rather than a
        // layer.
        assertNull(FxFileParser.parse(paths[1], root), "a material with every map from its defaults has no layer");
    }
}
