/*
 * Reports whether an existing OpenGL 2D texture holds sRGB data, by reading the internal format of
 * its level 0; the GL calls need a current context on the calling thread.
 */
package jaltalix;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.EXTTextureSRGB;

/**
 * DDS texture helpers.
 */
public final class DdsLoader {
    private DdsLoader() {
    }

    /** Whether the GL texture's level 0 is stored in an sRGB format (0 = no texture: false). */
    public static boolean isSrgbTexture(int textureId) {
        if (textureId == 0) {
            return false;
        }
        // The previous 2D binding is read first and rebound after the query, so the caller's bound
        // texture is unchanged.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        return switch (format) {
            case GL21.GL_SRGB8, GL21.GL_SRGB8_ALPHA8, GL21.GL_COMPRESSED_SRGB, GL21.GL_COMPRESSED_SRGB_ALPHA,
                    EXTTextureSRGB.GL_COMPRESSED_SRGB_S3TC_DXT1_EXT, EXTTextureSRGB.GL_COMPRESSED_SRGB_ALPHA_S3TC_DXT1_EXT,
                    EXTTextureSRGB.GL_COMPRESSED_SRGB_ALPHA_S3TC_DXT3_EXT, EXTTextureSRGB.GL_COMPRESSED_SRGB_ALPHA_S3TC_DXT5_EXT -> true;
            // Any other internal format, including the linear ones, counts as not sRGB.
            default -> false;
        };
    }
}
