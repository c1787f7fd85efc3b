package example;

import com.zalbetro.ngengine.TestAssets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test data for the screen jobs: a model repo of three tiny models (Gamma's PMX carries a licence comment). */
final class ModelRepo {
    static final String LICENCE = "Licence: no redistribution";

    private ModelRepo() {}

    static Path repo(Path game) {
        return game.resolve("mods/JaltaLix/pmxModels");
    }

    /** Alpha (with motion/wave.vmd), Beta, and Gamma whose comment is {@link #LICENCE}. */
    static void write(Path game) throws Exception {
        TestAssets.pmx(repo(game).resolve("Alpha/alpha.pmx"));
        TestAssets.pmx(repo(game).resolve("Beta/beta.pmx"));
        Path gamma = TestAssets.pmx(repo(game).resolve("Gamma/gamma.pmx"));
        byte[] pmx = Files.readAllBytes(gamma);
        // The comment has to use the same text encoding as the rest of the file; the 26-character
        // licence gives 52 bytes.
        byte[] comment = LICENCE.getBytes(StandardCharsets.UTF_16LE);
        // Each name is a 4-byte length plus "tiny" as 8 bytes of UTF-16LE, so 12 bytes; the
        // 17-byte header is taken as what TestAssets.pmx writes.
        int at = 17 + 12 + 12; // header, name "tiny", English name "tiny": then the (empty) comment's length
        ByteBuffer out = ByteBuffer.allocate(pmx.length + comment.length).order(ByteOrder.LITTLE_ENDIAN);
        // The old empty comment's 4-byte length (at..at+4) is skipped and a new length written in
        // its place, so the file grows by exactly comment.length.
        out.put(pmx, 0, at).putInt(comment.length).put(comment).put(pmx, at + 4, pmx.length - at - 4);
        Files.write(gamma, out.array());
        TestAssets.vmd(repo(game).resolve("Alpha/motion/wave.vmd"), TestAssets.HEAD, new int[]{0, 30},
                new float[][]{{0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0.5f, 0, 0.866f}}, null);
    }

    /** Writes the mod's config, choosing the model at {@code pmxPath}. */
    static void choose(Path game, String pmxPath) throws Exception {
        Files.createDirectories(game.resolve("config/jaltalix"));
        Files.writeString(game.resolve("config/jaltalix/jaltalix.json"), "{\"pmxPath\": \"" + pmxPath + "\"}");
    }

    static String config(Path game) throws Exception {
        return Files.readString(game.resolve("config/jaltalix/jaltalix.json"));
    }
}
