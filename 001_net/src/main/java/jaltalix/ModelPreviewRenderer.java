/*
 * Renders a model offscreen into a supersampled framebuffer, reads the pixels back into a CPU-side
 * image, uploads them to a registered dynamic texture and draws that texture into a GUI rectangle.
 * Both render methods call ensureTarget to size the framebuffer, color texture, depth
 * renderbuffer, image and texture to the scaled size. They then save the read and pack state,
 * clear and draw, read back with glReadPixels, and restore state in a finally block before drawing
 * the texture. The projection is rebuilt from the current world renderer's field of view. Without
 * one, renderModel falls back to a viewport render and renderWorld returns false. release frees
 * every resource, and ensureTarget calls it before each reallocation.
 */
package jaltalix;

import net.norterio.jaltalix.client.runtime.CsmWorldRendererAccess;
import net.minecraft.class_1011;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public final class ModelPreviewRenderer {
    private static final float MIN_SCALE = 3.0f;
    private static final int BASE_SIZE = 256;
    private static final int MAX_SIZE = 768;
    private static final float CAMERA_DISTANCE_FACTOR = 0.23F;


    /**
     * Name handed to the LinearTexture through a supplier when the texture is created.
     */
    private final String textureName;

    /**
     * Identifier under which the dynamic texture is registered and later drawn by the GUI call.
     */
    private final class_2960 textureId;
    /**
     * OpenGL object names; zero means not allocated, which ensureTarget and release both test
     * before using or deleting.
     */
    private int framebuffer;
    private int colorTexture;
    private int depthRenderbuffer;
    /**
     * Size of the current offscreen target; release resets it to zero, so the next ensureTarget
     * always rebuilds.
     */
    private int width;
    private int height;
    /**
     * CPU staging image that glReadPixels writes into; it is always allocated at exactly width by
     * height, so it matches each readback.
     */
    private class_1011 nativeImage;
    private LinearTexture dynamicTexture;

    public ModelPreviewRenderer(String textureName) {
        this.textureName = textureName;
        this.textureId = class_2960.method_60655("jaltalix", textureName);
    }

    /**
     * Returns true only when the model drew and the texture was updated; every earlier exit
     * returns false without touching the GL state. The holder's animation time is temporarily
     * replaced by modelPreviewStride to pose a still frame.
     */
    public boolean renderModel(class_332 graphics, ModelHolder holder, float modelPreviewStride, boolean preview, int drawX, int drawY, int drawWidth, int drawHeight, Quaternion orientation, float panX, float panY) {
        if (holder == null || !holder.isLoaded() || drawWidth <= 0 || drawHeight <= 0) {
            return false;
        } else {
            ModelRenderer3 model = holder.model;
            if (model == null || !model.isReady()) {
                return false;
            } else {
                int offWidth = scaledWidth(drawWidth, drawHeight);
                int offHeight = scaledHeight(drawWidth, drawHeight);
                if (!this.ensureTarget(offWidth, offHeight)) {
                    return false;
                } else {
                    // Save the read/pack state so it can be restored after reading back the pixels
                    GlStateSaver glState = GlStateSaver.capture();
                    int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
                    int previousPackAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
                    int previousPackRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
                    int previousPackSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
                    int previousPackSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
                    // Captured before the try so the inner finally can put it back even if
                    // rendering throws.
                    float savedAnimationTime = holder.animationTime;

                    try {
                        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.framebuffer);
                        GL11.glViewport(0, 0, offWidth, offHeight);
                        GL11.glDisable(GL11.GL_SCISSOR_TEST);
                        GL11.glColorMask(true, true, true, true);
                        GL11.glDepthMask(true);
                        GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                        GL11.glClearDepth(1.0);
                        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                        // Stopping animation and zeroing progress keeps the posed frame fixed at
                        // the stride time for this render.
                        holder.animating = false;
                        holder.animationProgress = 0.0F;
                        holder.animationTime = modelPreviewStride;
                        // Redirects the model's output to the offscreen target; the inner finally
                        // resets it to -1 so later world rendering is not captured here.
                        model.setTargetFramebuffer(this.framebuffer);

                        try {
                            Matrix4f projection = createProjection(offWidth, offHeight);
                            if (projection != null) {
                                holder.renderWithProjection(offWidth, offHeight, orientation.w, orientation.x, orientation.y, orientation.z, panX, panY, projection, preview);
                            } else {
                                holder.renderInViewport(0, 0, offWidth, offHeight, orientation.w, orientation.x, orientation.y, orientation.z, panX, panY, preview);
                            }
                        } finally {
                            model.setTargetFramebuffer(-1);
                            holder.animationTime = savedAnimationTime;
                        }

                        // Binding as read framebuffer and selecting attachment 0 makes
                        // glReadPixels read the color texture attached in ensureTarget.
                        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.framebuffer);
                        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
                        // Zero row length and skips with alignment 1 pack rows tightly, matching
                        // the staging image's width times 4 bytes per row.
                        GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
                        GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
                        GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
                        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
                        GL11.glReadPixels(0, 0, offWidth, offHeight, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, this.nativeImage.method_67769());
                        // A missing destination aborts with false, but the outer finally still
                        // restores the saved read and pack state.
                        class_1011 destination = this.dynamicTexture.method_4525();
                        if (destination == null) {
                            return false;
                        }

                        this.nativeImage.method_47594(destination, 0, 0, 0, 0, offWidth, offHeight, false, true);
                        // Pushes the updated image to the GPU so the draw below shows this frame.
                        this.dynamicTexture.method_4524();
                    } finally {
                        // Restores read and pack settings explicitly, since only the read
                        // framebuffer comes from the captured state object.
                        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, glState.readFramebuffer);
                        GL11.glReadBuffer(previousReadBuffer);
                        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, previousPackAlignment);
                        GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, previousPackRowLength);
                        GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, previousPackSkipPixels);
                        GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, previousPackSkipRows);
                        glState.restore();
                    }

                    // Samples the whole offWidth by offHeight texture into the drawWidth by
                    // drawHeight rectangle, so the supersampled image is scaled down with the
                    // linear filtering set in ensureTarget.
                    graphics.method_25302(class_10799.field_56883, this.textureId, drawX, drawY, 0.0F, 0.0F, drawWidth, drawHeight, offWidth, offHeight, offWidth, offHeight);
                    return true;
                }
            }
        }
    }

    /**
     * Draws a model with a camera framed from framingModel's height and center, always passing
     * zero pan. It returns false when the projection cannot be built or shouldRenderPart declines
     * to draw.
     */
    public boolean renderWorld(class_332 graphics, ModelRenderer model, PmxModel framingModel, int drawX, int drawY, int drawWidth, int drawHeight, Quaternion orientation) {
        if (model == null || framingModel == null || !model.shouldRender()) {
            return false;
        } else if (drawWidth > 0 && drawHeight > 0) {
            int offWidth = scaledWidth(drawWidth, drawHeight);
            int offHeight = scaledHeight(drawWidth, drawHeight);
            if (!this.ensureTarget(offWidth, offHeight)) {
                return false;
            } else {
                // Save the read/pack state so it can be restored after reading back the pixels
                GlStateSaver glState = GlStateSaver.capture();
                int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
                int previousPackAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
                int previousPackRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
                int previousPackSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
                int previousPackSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);

                try {
                    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.framebuffer);
                    GL11.glViewport(0, 0, offWidth, offHeight);
                    GL11.glDisable(GL11.GL_SCISSOR_TEST);
                    GL11.glColorMask(true, true, true, true);
                    GL11.glDepthMask(true);
                    GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                    GL11.glClearDepth(1.0);
                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                    Matrix4f projection = createProjection(offWidth, offHeight);
                    if (projection == null) {
                        return false;
                    }

                    // Framing: height 2 at scale 1 gives fittedDistance 1.72, divided by tan(15°)
                    // ≈ 0.268 gives 6.42, times 0.23 gives a camera distance of about 1.48.
                    float modelScale = model.getModelScale();
                    float targetOffsetY = framingModel.getCenterY() * modelScale;
                    float baseDistance = framingModel.getHeight();
                    double fovRadians = Math.toRadians(15.0D);
                    float fittedDistance = baseDistance * 0.86f * modelScale;
                    float cameraDistance = fittedDistance / (float)Math.tan(fovRadians) * 0.23f;
                    Matrix4f view = buildViewMatrix(orientation.w, orientation.x, orientation.y, orientation.z, 0.0f, 0.0f, targetOffsetY, cameraDistance, modelScale);
                    // This call both decides and performs the draw into the framebuffer; false
                    // leaves the cleared target unread.
                    if (!model.shouldRenderPart(offWidth, offHeight, this.framebuffer, view, projection)) {
                        return false;
                    }

                    GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.framebuffer);
                    GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
                    GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
                    GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
                    GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
                    GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
                    GL11.glReadPixels(0, 0, offWidth, offHeight, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, this.nativeImage.method_67769());
                    class_1011 image = this.dynamicTexture.method_4525();
                    if (image == null) {
                        return false;
                    }

                    this.nativeImage.method_47594(image, 0, 0, 0, 0, offWidth, offHeight, false, true);
                    this.dynamicTexture.method_4524();
                } finally {
                    GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, glState.readFramebuffer);
                    GL11.glReadBuffer(previousReadBuffer);
                    GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, previousPackAlignment);
                    GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, previousPackRowLength);
                    GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, previousPackSkipPixels);
                    GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, previousPackSkipRows);
                    glState.restore();
                }

                graphics.method_25302(class_10799.field_56883, this.textureId, drawX, drawY, 0.0F, 0.0F, drawWidth, drawHeight, offWidth, offHeight, offWidth, offHeight);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Safe to call repeatedly: each handle is checked and zeroed, so a second call deletes
     * nothing. When a client exists, the texture is passed to it by id; otherwise the texture is
     * closed directly.
     */
    public void release() {
        class_310 client = class_310.method_1551();
        if (client != null) {
            client.method_1531().method_4615(this.textureId);
        } else if (this.dynamicTexture != null) {
            this.dynamicTexture.close();
        }

        this.dynamicTexture = null;
        if (this.nativeImage != null) {
            this.nativeImage.close();
            this.nativeImage = null;
        }

        if (this.framebuffer != 0) {
            GL30.glDeleteFramebuffers(this.framebuffer);
            this.framebuffer = 0;
        }

        if (this.colorTexture != 0) {
            GL11.glDeleteTextures(this.colorTexture);
            this.colorTexture = 0;
        }

        if (this.depthRenderbuffer != 0) {
            GL30.glDeleteRenderbuffers(this.depthRenderbuffer);
            this.depthRenderbuffer = 0;
        }

        this.width = 0;
        this.height = 0;
    }

    /**
     * Reuses the current target when size matches and all resources exist; otherwise it releases
     * everything and rebuilds at the new size. It returns false for non-positive sizes or an
     * incomplete framebuffer.
     */
    private boolean ensureTarget(int targetWidth, int targetHeight) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            return false;
        } else if (targetWidth == this.width && targetHeight == this.height && this.framebuffer != 0 && this.dynamicTexture != null && this.nativeImage != null) {
            return true;
        } else {
            this.release();
            this.width = targetWidth;
            this.height = targetHeight;
            this.colorTexture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.colorTexture);
            // A zero data pointer allocates RGBA8 storage without uploading pixels; the first
            // clear fills it.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, this.width, this.height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            this.depthRenderbuffer = GL30.glGenRenderbuffers();
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, this.depthRenderbuffer);
            // A 24-bit depth renderbuffer gives the offscreen draw its own depth testing, cleared
            // at the start of each render.
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, this.width, this.height);
            this.framebuffer = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.framebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, this.colorTexture, 0);
            GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, this.depthRenderbuffer);
            int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            // Unbinds right after the status check so creation leaves no offscreen framebuffer
            // bound.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                System.err.println("[JaltaLix] GUI preview texture FBO incomplete: 0x" + Integer.toHexString(status));
                // Frees the partial objects and zeroes the size, so the next call tries a fresh
                // allocation.
                this.release();
                return false;
            } else {
                this.nativeImage = new class_1011(this.width, this.height, false);
                this.dynamicTexture = new LinearTexture(() -> this.textureName, this.width, this.height);
                // Registration needs a live client; after this the texture is reachable through
                // textureId.
                class_310.method_1551().method_1531().method_4616(this.textureId, this.dynamicTexture);
                return true;
            }
        }
    }

    /**
     * Example: a 100 by 50 area scales by 5.12 to 512 by 256.
     */
    private static int scaledWidth(int drawWidth, int drawHeight) {
        return Math.max(1, Math.round((float)drawWidth * scaleFactor(drawWidth, drawHeight)));
    }

    private static int scaledHeight(int drawWidth, int drawHeight) {
        return Math.max(1, Math.round((float)drawHeight * scaleFactor(drawWidth, drawHeight)));
    }

    // Supersampling factor: at least 3x and enough for 256 px, capped so the larger side stays within 768 px
    private static float scaleFactor(int drawWidth, int drawHeight) {
        float fitScale = Math.max(256.0f / (float)Math.max(1, drawWidth), 256.0f / (float)Math.max(1, drawHeight));
        fitScale = Math.max(3.0f, fitScale);
        fitScale = Math.min(fitScale, 768.0f / (float)Math.max(1, Math.max(drawWidth, drawHeight)));
        return Math.max(1.0f, fitScale);
    }

    /**
     * For a perspective matrix m11 is 1/tan(fov/2), so 2·atan(1/m11) recovers the vertical field
     * of view in radians. For example m11 ≈ 1.428 gives about 70°. NaN signals no renderer, no
     * projection, or a non-finite or near-zero m11.
     */
    private static float currentFov() {
        ModelRenderer worldRenderer = CsmWorldRendererAccess.current();
        if (worldRenderer == null) {
            return Float.NaN;
        }
        Matrix4f projection = worldRenderer.getProjection();

        if (projection == null) {
            return Float.NaN;
        }
        float m11 = projection.m11();

        return !Float.isFinite(m11) || Math.abs(m11) < 1.0E-6F ? Float.NaN : (float)(2.0D * Math.atan(1.0D / (double)m11));
    }

    /**
     * Returns null whenever the field of view is unavailable; both render methods branch on that.
     */
    private static Matrix4f createProjection(int width, int height) {
        float fov = currentFov();
        if (!Float.isFinite(fov)) {
            return null;
        }
        else {
            // Height is clamped to at least 1 so a zero height cannot divide by zero.
            float aspect = (float)width / (float)Math.max(1, height);
            var projection = new Matrix4f();
            // Near 0.1 and far 100 with the zero-to-one depth flag set, so depth maps to the 0 to
            // 1 range.
            projection.perspective(fov, aspect, 0.1F, 100.0F, true);
            return projection;
        }
    }

    /**
     * Orbits the camera around the target: the normalized orientation rotates both the camera
     * offset along +Z and the up axis. Pan is scaled by modelScale so it moves in model units.
     */
    private static Matrix4f buildViewMatrix(float w, float x, float y, float z, float panX, float panY, float targetOffsetY, float cameraDistance, float modelScale) {
        // JOML's constructor takes x, y, z, w, so the w-first parameters are reordered here.
        Quaternionf orientation = (new Quaternionf(x, y, z, w)).normalize();
        Vector3f up = orientation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vector3f target = new Vector3f(0.0F, targetOffsetY, 0.0F);
        target.add(panX * modelScale, panY * modelScale, 0.0F);
        Vector3f offset = orientation.transform(new Vector3f(0.0F, 0.0F, cameraDistance));
        // The eye sits cameraDistance from the target along the rotated Z axis, and lookAt faces
        // it back at the target.
        Vector3f eye = new Vector3f(target).add(offset);
        return (new Matrix4f()).lookAt(eye, target, up);
    }
}
