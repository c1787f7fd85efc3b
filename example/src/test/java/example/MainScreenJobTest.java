/*
 * Pages the main screen's model carousel and hot loads models. It then walks the licence dialog of
 * Gamma, whose PMX carries a comment. Reject must leave the model unchanged, and Agree must hot
 * load Gamma and remember a 64-hex-digit fingerprint in the config.
 */
package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The main screen's carousel and hot switch; the licence dialog (Reject keeps the model, Agree loads and remembers). */
class MainScreenJobTest {

    @Test
    void carouselPagesHotLoadsAndTheLicenceDialogGuardsACommentedModel(@TempDir Path game) throws Exception {
        ModelRepo.write(game);
        // Gamma's dialog is opened twice. The first time it is refused, and the second time it is
        // accepted. The final K and Model check that no dialog appears a third time.
        String out = ModGame.run(game, false, "wait 2; key K; wait 3; click »; click Settings; wait 2; key ESCAPE; wait 2; key ESCAPE; wait 300; "
                + "key K; wait 3; click »; click Model; wait 2; click 拒绝 / Reject; wait 20; "
                + "click Model; wait 2; click 同意 / Agree; wait 300; key ESCAPE; wait 3; key K; wait 3; click Model; wait 2; quit");
        // Three repo models give page labels 1/3 to 3/3.
        assertTrue(out.contains("| alpha  (1/3)") && out.contains("| beta  (2/3)") && out.contains("| gamma  (3/3)"), out);
        assertTrue(out.contains("CSM v1.0 | base"));
        String licence = out.substring(out.indexOf("> click Model"));
        // The slice from the first Model click up to Reject is the dialog as shown. It must
        // contain the licence text and the Agree button.
        String rejected = licence.substring(0, licence.indexOf("> click 拒绝 / Reject"));
        assertTrue(rejected.contains("| " + ModelRepo.LICENCE) && rejected.contains("[button] 同意 / Agree"), rejected);
        String afterReject = out.substring(out.indexOf("> click 拒绝 / Reject"), out.indexOf("> click 同意 / Agree"));
        // With no hot load between Reject and Agree, the current model stayed in place.
        assertFalse(afterReject.contains("Hot load: "), afterReject);
        String afterAgree = out.substring(out.indexOf("> click 同意 / Agree"));
        assertTrue(afterAgree.contains("Hot load: " + ModelRepo.repo(game).resolve("Gamma/gamma.pmx").toAbsolutePath()), afterAgree);
        // The last Model click after Agree must not offer Agree again.
        assertFalse(afterAgree.substring(afterAgree.lastIndexOf("> click Model")).contains("Agree"), "an accepted licence is not asked again");
        String beforeGamma = out.substring(0, out.indexOf("> click 同意 / Agree"));
        assertTrue(beforeGamma.contains("Hot load: " + ModelRepo.repo(game).resolve("Beta/beta.pmx").toAbsolutePath()));
        assertTrue(beforeGamma.contains("[Render] the model in place of the player"));
        String config = ModelRepo.config(game);
        // The fingerprint must be exactly 64 lowercase hex digits inside
        // acceptedModelCommentFingerprints.
        assertTrue(config.contains("Gamma/gamma.pmx") && config.matches("(?s).*\"acceptedModelCommentFingerprints\": \\[\\s*\"[0-9a-f]{64}\".*"), config);
    }
}
