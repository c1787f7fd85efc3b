/*
 * Texture loading runs in two stages: preloadTextures decodes image files into RGBA pixel buffers
 * and queues them, and uploadBatch drains that queue into GL textures a bounded number per call,
 * recording each id by path. getTextureId answers from that map and, for a path not yet uploaded,
 * decodes and uploads it on the spot, remembering failures so they are not retried until clear.
 * release frees queued pixels and deletes the made textures.
 */
package jaltalix;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Texture manager of a loaded model: decodes the textures its render data names (off the render thread),
 * uploads them to GL in batches on the render thread, and answers their GL ids by path.
 */
public class AttachmentWorld {

    /**
     * Decoded image waiting for upload; its pixels come from STB and must go back through
     * stbi_image_free once uploaded or dropped.
     */
    private record Decoded(String path, int width, int height, ByteBuffer pixels) {}

    /** Lightmap texture bound by the full pipeline renderer. */
    public int textureId;
    /**
     * Rain noise texture id, deleted by release when non-zero.
     */
    public int rainTexture;
    /** Shared toon textures (toon01..toon10 at 1..10); none are shipped, so lookups give 0. */
    public int[] sharedToonTextures = new int[0];
    /** Ids of textures decoded from DDS files. */
    public final Set<Integer> ddsTextureIds = new HashSet<>();

    private final Map<String, Integer> textureIds = new HashMap<>();
    private final Set<String> failed = new HashSet<>();
    /**
     * Concurrent queue so decoding and uploading may run on different threads; textureIds and
     * failed are plain collections touched only by upload, getTextureId, clear and release.
     */
    private final ConcurrentLinkedQueue<Decoded> pending = new ConcurrentLinkedQueue<>();

    public void preloadTextures(MeshRenderData renderData, Path baseDir) {
        if (renderData == null || renderData.texturePaths == null) {
            return;
        }
        // Every listed path is decoded, duplicates included; duplicates are discarded at upload
        // time.
        for (String path : renderData.texturePaths) {
            Decoded decoded = decode(path, baseDir);
            if (decoded != null) {
                pending.add(decoded);
            }
        }
    }

    private Decoded decode(String path, Path baseDir) {
        if (path == null || path.isBlank()) {
            return null;
        }
        try {
            // A null base directory takes the path as given, which is how getTextureId calls it.
            Path file = baseDir != null ? baseDir.resolve(path) : Path.of(path);
            byte[] bytes = Files.readAllBytes(file);
            // STB reads from native memory, so the file bytes are copied into a direct buffer that
            // the finally block frees whether or not decoding succeeds.
            ByteBuffer raw = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                var w = stack.mallocInt(1);
                var h = stack.mallocInt(1);
                var comp = stack.mallocInt(1);
                // The final 4 forces RGBA output whatever the file's channel count, matching the
                // GL_RGBA upload.
                ByteBuffer pixels = STBImage.stbi_load_from_memory(raw, w, h, comp, 4);
                if (pixels == null) {
                    System.err.println("[JaltaLix] Texture decode failed: " + path + " - " + STBImage.stbi_failure_reason());
                    return null;
                }
                return new Decoded(path, w.get(0), h.get(0), pixels);
            } finally {
                MemoryUtil.memFree(raw);
            }
        } catch (Exception | LinkageError e) {
            System.err.println("[JaltaLix] Texture load failed: " + path + " - " + e.getMessage());
            return null;
        }
    }

    private int upload(Decoded decoded) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        // A mipmap minification filter needs the mip chain generated below, or GL treats the
        // texture as incomplete.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, decoded.width(), decoded.height(), 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, decoded.pixels());
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // GL has copied the pixels by now, so the STB buffer is freed right away.
        STBImage.stbi_image_free(decoded.pixels());
        textureIds.put(decoded.path(), id);
        return id;
    }

    public void uploadBatch(int maxCount) {
        // Uploads at most maxCount per call and returns early once the queue is empty.
        for (int i = 0; i < maxCount; i++) {
            Decoded decoded = pending.poll();
            if (decoded == null) {
                return;
            }
            // A path already uploaded, for example by getTextureId, only has its duplicate pixels
            // freed.
            if (!textureIds.containsKey(decoded.path())) {
                upload(decoded);
            } else {
                STBImage.stbi_image_free(decoded.pixels());
            }
        }
    }

    public boolean isUploadComplete() {
        return pending.isEmpty();
    }

    public int getPendingUploadCount() {
        return pending.size();
    }

    /** GL id of the texture at path (0 if it cannot be loaded); a texture not preloaded is loaded now. */
    public int getTextureId(String path) {
        Integer id = textureIds.get(path);
        if (id != null) {
            return id;
        }
        // Failed paths return 0 without another disk read until clear is called.
        if (path == null || failed.contains(path)) {
            return 0;
        }
        // Decodes and uploads synchronously, so this needs a current GL context like uploadBatch.
        Decoded decoded = decode(path, null);
        if (decoded == null) {
            failed.add(path);
            return 0;
        }
        return upload(decoded);
    }

    /** Forgets the textures that failed to load, so the next material build tries them again. */
    public void clear() {
        failed.clear();
    }

    public static int createRainTexture() {
        int size = 64;
        ByteBuffer pixels = MemoryUtil.memAlloc(size * size * 4);
        // Fixed seed 1 gives the same noise on every call; each pixel repeats one random byte in
        // R, G and B with alpha 255.
        java.util.Random random = new java.util.Random(1L);
        for (int i = 0; i < size * size; i++) {
            byte value = (byte) random.nextInt(256);
            pixels.put(value).put(value).put(value).put((byte) 255);
        }
        pixels.flip();
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, size, size, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        // No mip chain is built, which is why both filters above are plain linear.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        MemoryUtil.memFree(pixels);
        return id;
    }

    /** Frees the pending images and deletes every texture this manager made. */
    public void release() {
        Decoded decoded;
        while ((decoded = pending.poll()) != null) {
            STBImage.stbi_image_free(decoded.pixels());
        }
        for (int id : textureIds.values()) {
            GL11.glDeleteTextures(id);
        }
        // Deleted only when set; sharedToonTextures are not touched here.
        if (rainTexture != 0) {
            GL11.glDeleteTextures(rainTexture);
            rainTexture = 0;
        }
        textureIds.clear();
        ddsTextureIds.clear();
        failed.clear();
    }
}
