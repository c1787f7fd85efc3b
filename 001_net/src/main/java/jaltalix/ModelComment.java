package jaltalix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The comment of a PMX model (its licence and terms of use), shown for agreement before the model is loaded. The
 * fingerprint (SHA-256 of the title and the comment) is what the config remembers once the user agreed.
 */
public record ModelComment(String title, String subtitle, String body, String fingerprint) {

    public boolean hasComment() {
        return !body.isBlank();
    }

    /** The comment of the PMX at {@code path}; none when the file holds none or cannot be read. */
    public static ModelComment fromModelPath(String path) {
        Path file = Path.of(path);
        String fileName = file.getFileName() != null ? file.getFileName().toString() : path;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            byte[] magic = in.readNBytes(4);
            if (!"PMX ".equals(new String(magic, StandardCharsets.US_ASCII))) {
                return fromText("");
            }
            in.readNBytes(4); // version
            int globalCount = in.readUnsignedByte();
            byte[] globals = in.readNBytes(globalCount);
            Charset charset = globals.length > 0 && globals[0] == 1 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE;
            String name = readText(in, charset);
            String nameEnglish = readText(in, charset);
            String comment = readText(in, charset).strip();
            String commentEnglish = readText(in, charset).strip();
            String body = commentEnglish.isEmpty() || commentEnglish.equals(comment) ? comment
                : comment.isEmpty() ? commentEnglish : comment + "\n\n" + commentEnglish;
            String title = !name.isBlank() ? name.strip() : !nameEnglish.isBlank() ? nameEnglish.strip() : fileName;
            return create(title, fileName, body);
        } catch (IOException | RuntimeException e) {
            return fromText("");
        }
    }

    /** A comment with the given text and no model name. */
    public static ModelComment fromText(String text) {
        return create("", "", text != null ? text : "");
    }

    private static ModelComment create(String title, String subtitle, String body) {
        String normalized = body.replace("\r\n", "\n").replace('\r', '\n');
        return new ModelComment(title, subtitle, body, normalized.isBlank() ? "" : sha256(title + "\n" + normalized));
    }

    private static String readText(InputStream in, Charset charset) throws IOException {
        byte[] length = in.readNBytes(4);
        if (length.length < 4) {
            throw new IOException("PMX header ends early");
        }
        int size = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] bytes = in.readNBytes(Math.max(0, size));
        return new String(bytes, charset);
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
