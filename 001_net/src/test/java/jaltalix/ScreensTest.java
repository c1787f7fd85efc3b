/*
 * Covers model comment reading and the settings file. writePmxHeader builds just enough of a PMX
 * file, in either text encoding, for ModelComment to read the name and comments. The fingerprint
 * test compares the results across encodings and text changes. The settings tests register the
 * client environment with a temp config directory, save through DefaultModelRenderer and
 * ConfigStore, and check what ends up on disk. They also check that a save made elsewhere is seen
 * and that an unparsable file is left untouched.
 */
package jaltalix;

import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import static org.junit.jupiter.api.Assertions.*;

class ScreensTest {

    @TempDir
    Path dir;

    /** A PMX header (all the comment reader needs): magic, version, globals, names and comments. */
    private static Path writePmxHeader(Path file, boolean utf8, String name, String comment, String commentEnglish) throws IOException {
        // The encoding byte written below is 1 for UTF-8 and 0 for UTF-16LE, matching the charset
        // used for the four strings.
        Charset charset = utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("PMX ".getBytes(StandardCharsets.US_ASCII));
        // Version 2.0 as a little-endian float, then a count byte of 8 and eight global bytes.
        // These are the encoding flag, an additional UV count of 0, and six index sizes of 4
        // bytes.
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(2.0f).array());
        out.write(8);
        out.writeBytes(new byte[]{(byte) (utf8 ? 1 : 0), 0, 4, 4, 4, 4, 4, 4});
        // Each string is a 4-byte little-endian byte length followed by its bytes; the empty
        // second string fills the English name slot.
        for (String text : new String[]{name, "", comment, commentEnglish}) {
            byte[] bytes = text.getBytes(charset);
            out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
            out.writeBytes(bytes);
        }
        return Files.write(file, out.toByteArray());
    }

    @Test
    void licenceFingerprintFollowsTheCommentAndIsNeverBlankForACommentedModel() throws IOException {
        // The same licence in UTF-16LE and in UTF-8 must give the same fingerprint, so it follows
        // the decoded text rather than the file bytes. Appending " v2" changes it. A comment of
        // only spaces counts as none, as does a missing file.
        String licence = "配布・改変OK\r\nDo not redistribute.";
        ModelComment a = ModelComment.fromModelPath(writePmxHeader(dir.resolve("a.pmx"), false, "ミク", licence, "").toString());
        ModelComment sameInUtf8 = ModelComment.fromModelPath(writePmxHeader(dir.resolve("b.pmx"), true, "ミク", licence, "").toString());
        ModelComment changed = ModelComment.fromModelPath(writePmxHeader(dir.resolve("c.pmx"), true, "ミク", licence + " v2", "").toString());
        ModelComment none = ModelComment.fromModelPath(writePmxHeader(dir.resolve("d.pmx"), true, "ミク", "  ", "").toString());

        assertTrue(a.hasComment());
        assertEquals("ミク", a.title());
        assertFalse(a.fingerprint().isBlank());
        assertEquals(a.fingerprint(), sameInUtf8.fingerprint());
        assertNotEquals(a.fingerprint(), changed.fingerprint());
        assertFalse(none.hasComment());
        assertFalse(ModelComment.fromModelPath(dir.resolve("missing.pmx").toString()).hasComment());
    }

    @Test
    void settingsAreSavedNormalisedAndSavesFromElsewhereAreSeen() throws IOException {
        Path configDir = Files.createDirectories(dir.resolve("config"));
        CsmClientEnvironment.register(configDir, dir);
        DefaultModelRenderer facade = new DefaultModelRenderer();

        ModelConfig settings = facade.getSettings();
        // On save the path is trimmed and its backslash becomes a slash, and the NaN distance is
        // replaced by the default.
        settings.motionPath = "  my\\motions ";
        settings.thirdPersonCameraDistance = Float.NaN;
        facade.setSettings(settings);

        ModelConfig onDisk = ConfigStore.load(configDir);
        assertEquals("my/motions", onDisk.motionPath);
        assertEquals(ModelConfig.THIRD_PERSON_CAMERA_DISTANCE_DEFAULT, onDisk.thirdPersonCameraDistance);

        // the runtime remembers an agreed licence in the same file
        onDisk.acceptedModelCommentFingerprints.add("abc");
        ConfigStore.save(configDir, onDisk);
        Path file = ConfigPaths.getMainConfigPath(configDir);
        // Pushes the file's modified time 2 seconds ahead before reading; getSettings is then
        // expected to return the fingerprint added by this outside save.
        Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 2000));
        assertTrue(facade.getSettings().acceptedModelCommentFingerprints.contains("abc"));
    }

    @Test
    void aSettingsFileThatDoesNotParseIsKeptAndNotOverwrittenWithDefaults() throws IOException {
        Path configDir = dir.resolve("config");
        Path file = ConfigPaths.getMainConfigPath(configDir);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{ not json");
        // loadOrCreate still returns a config for broken JSON, but the file keeps its original
        // text.
        assertNotNull(ConfigStore.loadOrCreate(configDir));
        assertEquals("{ not json", Files.readString(file));
    }
}
