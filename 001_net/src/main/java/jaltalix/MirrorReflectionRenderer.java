package jaltalix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.norterio.jaltalix.client.runtime.CsmSceneFboProvider;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Owns an offscreen framebuffer whose colour attachment serves as a mirror
 * reflection texture, plus a shader that samples that texture onto a model's
 * geometry.
 */
public final class MirrorReflectionRenderer {
    private static float cameraDistance = 20.0F;

    /**
     * FBO that the mirror reflection geometry is rendered into.
     */
    public int framebuffer;

    /**
     * Colour attachment holding the mirror reflection result.
     */
    public int reflectionTexture;

    /**
     * Depth renderbuffer for z-testing reflection geometry.
     */
    public int depthRenderbuffer;

    public int width;
    public int height;

    // ── Mirror surface shader ────────────────────────────────────────────────

    /**
     * Compiled shader program for sampling the reflection texture onto the
     * mirror geometry.
     */
    public int program;

    /**
     * Projection matrix uniform loc.
     */
    public int projectionLoc;

    /**
     * Model transform uniform loc.
     */
    public int modelMatrixLoc;

    /**
     * Reflection texture sampler uniform loc.
     */
    public int reflectionTexLoc;

    /**
     * Viewport origin uniform loc.
     */
    public int viewportOriginLoc;

    /**
     * Viewport size uniform loc.
     */
    public int viewportSizeLoc;

    public boolean initialized;

    private static final String MIRROR_VERTEX_SHADER = """
            #version 150 core
            in vec3 aPos;
            in vec3 aNormal;
            in vec2 aUV;
            uniform mat4 uProjection;
            uniform mat4 uModelMatrix;
            void main() {
                gl_Position = uProjection * uModelMatrix * vec4(aPos, 1.0);
            }
            """;

    private static final String MIRROR_FRAGMENT_SHADER = """
            #version 150 core
            uniform sampler2D uReflectionTex;
            uniform vec2 uViewportOrigin;
            uniform vec2 uViewportSize;
            out vec4 FragColor;
            void main() {
                vec2 uv = (gl_FragCoord.xy - uViewportOrigin) / uViewportSize;
                uv.x = 1.0 - uv.x;
                vec4 refl = texture(uReflectionTex, uv);
                vec3 mirrorBase = vec3(0.12, 0.14, 0.18);
                vec3 color = mix(mirrorBase, refl.rgb * 0.85, refl.a);
                FragColor = vec4(color, 0.92);
            }
            """;

    // ── Initialisation ───────────────────────────────────────────────────────

    private void initProgram() {
        final int vert = compileShader(GL20.GL_VERTEX_SHADER, MIRROR_VERTEX_SHADER);
        final int frag = compileShader(GL20.GL_FRAGMENT_SHADER, MIRROR_FRAGMENT_SHADER);
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vert);
        GL20.glAttachShader(program, frag);
        GL20.glBindAttribLocation(program, 0, "aPos");
        GL20.glBindAttribLocation(program, 1, "aNormal");
        GL20.glBindAttribLocation(program, 2, "aUV");
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) throw new RuntimeException("[CSM] Mirror surface shader link failed:\n" + GL20.glGetProgramInfoLog(program));
        GL20.glDeleteShader(vert);
        GL20.glDeleteShader(frag);

        projectionLoc = GL20.glGetUniformLocation(program, "uProjection");
        modelMatrixLoc = GL20.glGetUniformLocation(program, "uModelMatrix");
        reflectionTexLoc = GL20.glGetUniformLocation(program, "uReflectionTex");
        viewportOriginLoc = GL20.glGetUniformLocation(program, "uViewportOrigin");
        viewportSizeLoc = GL20.glGetUniformLocation(program, "uViewportSize");
        initialized = true;

        System.out.println("[JaltaLix] MirrorReflectionRenderer initialized");
    }

    // ── Resize ───────────────────────────────────────────────────────────────

    /**
     * Allocates or resizes the reflection FBO if the framebuffer size changed.
     */
    public final void resize(final int newWidth, final int newHeight) {
        if (!this.initialized) {
            this.initProgram();
        }
        if (framebuffer != 0 && width == newWidth && height == newHeight) return;

        // Destroy old
        if (framebuffer != 0) {
            GL30.glDeleteFramebuffers(framebuffer);
            GL11.glDeleteTextures(reflectionTexture);
            GL30.glDeleteRenderbuffers(depthRenderbuffer);
        }

        width = newWidth;
        height = newHeight;

        // Colour texture (RGBA8)
        reflectionTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, reflectionTexture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, newWidth, newHeight, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        // Depth renderbuffer (24-bit)
        depthRenderbuffer = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthRenderbuffer);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, newWidth, newHeight);

        // Assemble FBO
        framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, reflectionTexture, 0);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depthRenderbuffer);

        int status;
        if ((status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            System.err.println("[JaltaLix] Mirror reflection FBO incomplete: 0x" + Integer.toHexString(status));
            GL30.glDeleteFramebuffers(framebuffer);
            GL11.glDeleteTextures(reflectionTexture);
            GL30.glDeleteRenderbuffers(depthRenderbuffer);
            framebuffer = 0;
            reflectionTexture = 0;
            depthRenderbuffer = 0;
        }

        // Unbind framebuffer
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        System.out.println("[JaltaLix] Mirror reflection FBO: " + newWidth + "x" + newHeight + " id=" + framebuffer);
    }

    // ── Getters for external render passes ──────────────────────────────────

    /**
     * The reflection framebuffer, or 0 if none is allocated.
     */
    public final int getFramebuffer() {
        return framebuffer;
    }

    // ── Render pass ──────────────────────────────────────────────────────────

    /**
     * Clears the reflection FBO to transparent black and clears the depth buffer.
     */
    public final void clearReflection() {
        if (framebuffer == 0) return;

        // Save current framebuffer binding
        final int prevFB = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);

        // Full alpha write for transparent clear
        GL11.glColorMask(true, true, true, true);
        GL11.glDepthMask(true);
        GL11.glClearColor(0f, 0f, 0f, 0f);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

        // Restore
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFB);
    }

    /**
     * Draws the model's geometry with the mirror shader, sampling the reflection
     * texture, then restores the viewport, scissor and captured GL state.
     *
     * @param model       the model component (must be uploaded to the GPU)
     * @param vpX         viewport X on screen
     * @param vpY         viewport Y on screen
     * @param sw          viewport width
     * @param sh          viewport height
     * @param cameraYaw   w component of the model rotation
     * @param cameraPitch x component of the model rotation
     * @param mirrorYaw   y component of the model rotation
     * @param headPitch   z component of the model rotation
     * @param headYaw     horizontal camera offset, in model units
     * @param bodyPitch   vertical camera offset, in model units
     * @param bodyYaw     vertical centre, in model units
     * @param legs        camera distance factor
     */
    public final void renderReflection(final ModelComponent model, int vpX, int vpY, int sw, int sh, final float cameraYaw, float cameraPitch, final float mirrorYaw, float headPitch, float headYaw, float bodyPitch, float bodyYaw, float legs) {
        if (this.initialized && framebuffer != 0 && reflectionTexture != 0 && model != null) {
            if (!model.isUploaded()) return;

            // Capture GL state
            final GlStateSaver state = GlStateSaver.capture();
            final int[] prevViewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevViewport);
            final boolean scissorWasEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            final int[] prevScissor = new int[4];
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, prevScissor);

            final int mainScene = CsmSceneFboProvider.mainSceneFbo();
            if (mainScene > 0) {
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainScene);
            }
            GL11.glViewport(vpX, vpY, sw, sh);
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(vpX, vpY, sw, sh);

            // Clean pipeline
            GL11.glDepthRange(0, 1);
            GL11.glColorMask(true, true, true, true);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDepthMask(true);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            GL33.glBindSampler(0, 0);

            // Model scale
            final float modelSize = model.getModelScale();

            final float yCenter = bodyYaw * modelSize;
            // Camera distance for a 15° half-angle view
            final float cameraDist = legs * 0.86f * modelSize / (float) Math.tan(Math.toRadians(15.0));
            final Quaternionf mirrorRot = new Quaternionf(cameraPitch, mirrorYaw, headPitch, cameraYaw);
            final Matrix4f rs = new Matrix4f().rotate(mirrorRot).scale(modelSize);
            final Matrix4f vs = new Matrix4f().lookAt(headYaw * modelSize, yCenter + bodyPitch * modelSize, cameraDist, headYaw * modelSize, yCenter + bodyPitch * modelSize, 0, 0, 1, 0);

            final Matrix4f vr = new Matrix4f(vs).mul(rs);
            final Matrix4f modelMatrix = new Matrix4f().translate(0, 0, -20f * modelSize).mul(vr);
            final Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(30.0), (float) sw / sh, 0.1f, 100, true);

            GL20.glUseProgram(this.program);
            try (final MemoryStack stack = MemoryStack.stackPush()) {
                final FloatBuffer buf = stack.mallocFloat(16);
                proj.get(buf);
                GL20.glUniformMatrix4fv(projectionLoc, false, buf);
                modelMatrix.get(buf);
                GL20.glUniformMatrix4fv(modelMatrixLoc, false, buf);
            }

            GL20.glUniform1i(this.reflectionTexLoc, 0);
            GL20.glUniform2f(this.viewportOriginLoc, vpX, vpY);
            GL20.glUniform2f(this.viewportSizeLoc, sw, sh);

            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, reflectionTexture);

            // Draw
            GL30.glBindVertexArray(model.getVao());
            for (final DrawCall dc : model.getMaterials()) {
                if (dc.layer == 0) {
                    GL11.glDrawElements(GL11.GL_TRIANGLES, dc.indexCount, GL11.GL_UNSIGNED_INT, dc.indexOffset);
                }
            }

            // Restore viewport & GL state
            GL11.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
            if (scissorWasEnabled) {
                GL11.glScissor(prevScissor[0], prevScissor[1], prevScissor[2], prevScissor[3]);
            } else {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            }
            state.restore();
        }
    }

    // ── Cleanup ──────────────────────────────────────────────────────────────

    /**
     * Releases all GPU resources.
     */
    public final void release() {
        if (framebuffer != 0) {
            GL30.glDeleteFramebuffers(framebuffer);
            GL11.glDeleteTextures(reflectionTexture);
            GL30.glDeleteRenderbuffers(depthRenderbuffer);
            framebuffer = 0;
            reflectionTexture = 0;
            depthRenderbuffer = 0;
            width = 0;
            height = 0;
        }
        if (program != 0) {
            GL20.glDeleteProgram(program);
            program = 0;
        }
        this.initialized = false;
    }

    private static int compileShader(final int type, final String src) {
        final int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, src);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) throw new RuntimeException("[CSM] Mirror shader compile failed:\n" + GL20.glGetShaderInfoLog(shader));
        return shader;
    }
}
