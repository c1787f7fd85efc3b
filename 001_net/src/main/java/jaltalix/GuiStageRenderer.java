/*
 * Draws a textured stage image as one quad, either in 3D perspective or as a flat rectangle, into
 * a pixel rectangle of the main scene framebuffer given by the caller. All state is static: the
 * first draw call runs init, which builds the shader program, a vertex array holding four vertices
 * and six indices, and the texture decoded from a bundled PNG. Both draw paths capture GL state,
 * bind the framebuffer from CsmSceneFboProvider when its id is positive, set their own viewport
 * and blending, draw, then put the viewport and captured state back. Every method issues GL calls,
 * so it needs a current OpenGL context on the calling thread.
 */
package jaltalix;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL21.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL33.*;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.norterio.jaltalix.client.runtime.CsmSceneFboProvider;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class GuiStageRenderer {
    /**
     * GL object ids and uniform locations that init fills in and both draw paths share; they stay
     * zero until init runs.
     */
    private static int program;
    private static int projectionLocation;
    private static int modelViewLocation;
    private static int textureLocation;
    private static int vertexArray;
    private static int vertexBuffer;
    private static int indexBuffer;
    private static int stageTexture;
    /**
     * Set only at the end of init, so if shader compile or link throws, the next draw call runs
     * init again; a failed texture load still lets it become true.
     */
    private static boolean initialized;

    /**
     * Unit quad lying in the XZ plane at y = 0, with five floats per vertex: position x, y, z,
     * then texture u, v. Corners at z = +0.5 get v = 1 and corners at z = -0.5 get v = 0.
     */
    private static final float[] vertices = {
        -0.5F, 0.0F, 0.5F, 0.0F, 1.0F,
        0.5F, 0.0F, 0.5F, 1.0F, 1.0F,
        0.5F, 0.0F, -0.5F, 1.0F, 0.0F,
        -0.5F, 0.0F, -0.5F, 0.0F, 0.0F
    };
    /**
     * Two triangles that share the diagonal from vertex 0 to vertex 2 and together cover the quad.
     */
    private static final int[] indices = {0, 1, 2, 2, 3, 0};

    /**
     * Transforms each position by projection times model-view and passes the UV through unchanged.
     */
    private static final String VERTEX_SHADER_SOURCE = """
            #version 150 core
            in vec3 aPos;
            in vec2 aUV;
            uniform mat4 uProjection;
            uniform mat4 uModelView;
            out vec2 vUV;
            void main() {
                gl_Position = uProjection * uModelView * vec4(aPos, 1.0);
                vUV = aUV;
            }
            """;
    /**
     * Outputs the sampled texel with its alpha, which both draw paths blend using SRC_ALPHA.
     */
    private static final String FRAGMENT_SHADER_SOURCE = """
            #version 150 core
            in vec2 vUV;
            uniform sampler2D uTexture;
            out vec4 FragColor;
            void main() {
                FragColor = texture(uTexture, vUV);
            }
            """;

    private static void init() {
        int vertexShader = compileShader(GL_VERTEX_SHADER, VERTEX_SHADER_SOURCE);
        int fragmentShader = compileShader(GL_FRAGMENT_SHADER, FRAGMENT_SHADER_SOURCE);
        program = glCreateProgram();
        glAttachShader(program, vertexShader);
        glAttachShader(program, fragmentShader);
        // Attribute slots only take effect if bound before linking; 0 and 1 match the
        // glVertexAttribPointer indices set below.
        glBindAttribLocation(program, 0, "aPos");
        glBindAttribLocation(program, 1, "aUV");
        glLinkProgram(program);
        if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
            throw new RuntimeException("[CSM] Stage shader link failed:\n" + glGetProgramInfoLog(program));
        }
        // The linked program keeps the compiled code, so the shader objects can be flagged for
        // deletion now.
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);

        projectionLocation = glGetUniformLocation(program, "uProjection");
        modelViewLocation = glGetUniformLocation(program, "uModelView");
        textureLocation = glGetUniformLocation(program, "uTexture");

        // The VAO is bound first so that the element buffer binding and both attribute layouts
        // below are recorded in it; the draw paths then only rebind the VAO.
        vertexArray = glGenVertexArrays();
        glBindVertexArray(vertexArray);
        vertexBuffer = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
        FloatBuffer vertexData = MemoryUtil.memAllocFloat(vertices.length);
        vertexData.put(vertices).flip();
        glBufferData(GL_ARRAY_BUFFER, vertexData, GL_STATIC_DRAW);
        // glBufferData copies the data into GL storage, so the native buffer can be freed at once.
        MemoryUtil.memFree(vertexData);
        indexBuffer = glGenBuffers();
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        IntBuffer indexData = MemoryUtil.memAllocInt(indices.length);
        indexData.put(indices).flip();
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexData, GL_STATIC_DRAW);
        MemoryUtil.memFree(indexData);
        // Stride is 5 floats (20 bytes): position starts at byte 0 and UV at byte 12.
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 5 * Float.BYTES, 0L);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, 5 * Float.BYTES, 3L * Float.BYTES);
        glEnableVertexAttribArray(1);
        // Unbinding the VAO stops later buffer or attribute calls from other code from changing
        // it.
        glBindVertexArray(0);

        // A failed load leaves stageTexture at 0, and both draw paths then return without drawing.
        loadStageTexture();

        initialized = true;
        System.out.println("[JaltaLix] GuiStageRenderer initialized, stageTexId=" + stageTexture);
    }

    /**
     * Reads the PNG from the classpath into a native buffer, decodes it with STB, uploads it as
     * RGBA8 with mipmaps and frees both buffers; a missing resource, a decode failure or any
     * exception is logged and leaves stageTexture at 0.
     */
    private static void loadStageTexture() {
        try {
            InputStream in = GuiStageRenderer.class.getResourceAsStream("/assets/jaltalix/gui/stage.png");
            if (in == null) {
                System.err.println("[JaltaLix] stage.png not found in resources");
                stageTexture = 0;
                return;
            }
            byte[] data = in.readAllBytes();
            in.close();
            ByteBuffer raw = MemoryUtil.memAlloc(data.length);
            raw.put(data).flip();
            int[] width = new int[1], height = new int[1], comp = new int[1];
            // The final argument asks STB for 4 channels, so img holds width*height*4 bytes of
            // RGBA whatever the file stores; comp receives the file's own channel count.
            ByteBuffer img = STBImage.stbi_load_from_memory(raw, width, height, comp, 4);
            MemoryUtil.memFree(raw);
            if (img == null) {
                System.err.println("[JaltaLix] Failed to decode stage.png: " + STBImage.stbi_failure_reason());
                stageTexture = 0;
                return;
            }
            stageTexture = glGenTextures();
            glBindTexture(GL_TEXTURE_2D, stageTexture);

            // Unbind PBO to force client-memory upload path.
            int prevPBO = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
            // Unpack settings are reset so the upload reads tightly packed rows from the start of
            // img; RGBA rows are a multiple of 4 bytes, so an alignment of 4 adds no padding.
            glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
            glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
            glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
            glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
            if (prevPBO != 0) glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width[0], height[0], 0, GL_RGBA, GL_UNSIGNED_BYTE, img);
            // Rebinds the pixel unpack buffer that was bound before the upload.
            if (prevPBO != 0) glBindBuffer(GL_PIXEL_UNPACK_BUFFER, prevPBO);

            // Mipmapped linear filtering, clamped edges.
            glGenerateMipmap(GL_TEXTURE_2D);
            // This minification filter samples mip levels, so the texture would be incomplete
            // without the glGenerateMipmap call above.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // STB's pixel buffer is no longer needed once glTexImage2D has copied it.
            STBImage.stbi_image_free(img);
            System.out.println("[JaltaLix] stage.png loaded: " + width[0] + "x" + height[0]);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to load stage.png: " + e.getMessage());
            stageTexture = 0;
        }
    }

    /**
     * Render the stage quad in 3D perspective into the main scene FBO.
     */
    private static void renderScene(int x, int y, int width, int height,
                                     float rotW, float rotX, float rotY, float rotZ,
                                     float offsetX, float offsetY,
                                     float baseHeight, float stageSize, float stageScale) {
        // If the texture could not be loaded, this returns before touching any GL state.
        if (!initialized) init();
        if (stageTexture == 0) return;

        // ---- Compute stage geometry constants ----
        float s = stageScale;
        float modelTranslateY = baseHeight * s;
        float modelZ = stageSize * 0.86f * s;
        // The vertical field of view is 30 degrees, so a camera at modelZ / tan(15°) sees exactly
        // modelZ above and below its target. Example: stageSize 1 and stageScale 1 give modelZ
        // 0.86 and a distance of about 3.21.
        float distance = modelZ / (float) Math.tan(Math.toRadians(15.0));
        float targetY = modelTranslateY;

        // Stage quad dimensions and vertical placement.
        float quadWidth = stageSize * 2.5f;
        // With stageSize 1 the quad is 2.5 wide and about 0.556 deep, and stageY sits half a
        // stageSize below baseHeight.
        float quadDepth = quadWidth / 4.5f;
        float stageY = baseHeight - stageSize * 0.5f;

        // ---- Render stage directly into main scene FBO (with depth) ----
        GlStateSaver state = GlStateSaver.capture();
        GlStateSaver.checkpoint("GuiStageRenderer.render.afterSave");

        int[] oldViewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, oldViewport);

        // Save current scissor state so it can be restored.
        boolean oldScissorEnabled = glIsEnabled(GL_SCISSOR_TEST);
        int[] oldScissorBox = new int[4];
        glGetIntegerv(GL_SCISSOR_BOX, oldScissorBox);

        // Bind the main scene FBO with depth, if available.
        int mainFbo = CsmSceneFboProvider.mainSceneFboWithDepth();
        GlStateSaver.checkpoint("GuiStageRenderer.render.afterGetMainFbo");
        // An id of zero or below leaves the framebuffer that is bound now as the target.
        if (mainFbo > 0) {
            glBindFramebuffer(GL_FRAMEBUFFER, mainFbo);
            GlStateSaver.checkpoint("GuiStageRenderer.render.afterBindMainFbo");
        }

        // Setup modern state for stage rendering.
        glViewport(x, y, width, height);
        glEnable(GL_SCISSOR_TEST);
        glScissor(x, y, width, height);
        glDepthRange(0.0, 1.0);
        glColorMask(true, true, true, true);
        glDepthMask(true);
        glClearDepth(1.0);
        // glClear obeys both the scissor box and the depth mask set just above, so it resets depth
        // to 1.0 only inside the stage rectangle and keeps the rest of the scene's depth.
        glClear(GL_DEPTH_BUFFER_BIT);
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LEQUAL);
        glDisable(GL_CULL_FACE);

        // Unbind any texture sampler configs lying around
        glBindSampler(0, 0);

        GlStateSaver.checkpoint("GuiStageRenderer.render.afterSetupStates");

        // Quaternionf takes x, y, z, w, so rotW, which this method receives first, is passed last.
        Quaternionf quat = new Quaternionf(rotX, rotY, rotZ, rotW);
        // JOML post-multiplies, so each vertex goes through these steps in reverse: it is
        // stretched to quadWidth by quadDepth, tilted -15 degrees about X, moved to stageY and
        // forward by 0.3 of the depth, scaled by s, and finally rotated by the quaternion.
        Matrix4f modelMat = new Matrix4f()
            .rotate(quat)
            .scale(s)
            .translate(0.0f, stageY, quadDepth * 0.3f)
            .rotateX((float) Math.toRadians(-15.0))
            .scale(quadWidth, 1.0f, quadDepth);

        // Eye and target share x and y, so the camera looks straight down -Z with +Y up, and the
        // offsets pan the view without turning it.
        Matrix4f viewMat = new Matrix4f().lookAt(
            offsetX * s, targetY + offsetY * s, distance, offsetX * s, targetY + offsetY * s, 0.0F, 0.0F, 1.0F, 0.0F
        );
        Matrix4f modelViewMat = new Matrix4f(viewMat).mul(modelMat);
        // The aspect ratio comes from the target rectangle, so the image keeps its proportions at
        // any viewport size.
        Matrix4f projectionMat = new Matrix4f().perspective((float) Math.toRadians(30.0), (float) width / (float) height, 0.1f, 100.0f, true);

        // Upload stage shader uniforms.
        glUseProgram(program);
        // The matrices pass through a 16-float stack buffer that is released when the block ends;
        // both uploads can reuse it because glUniformMatrix4fv copies the values.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer m16 = stack.mallocFloat(16);
            projectionMat.get(m16);
            glUniformMatrix4fv(projectionLocation, false, m16);
            modelViewMat.get(m16);
            glUniformMatrix4fv(modelViewLocation, false, m16);
        }
        // Sampler value 0 matches texture unit 0, which is activated next.
        glUniform1i(textureLocation, 0);

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, stageTexture);

        glBindVertexArray(vertexArray);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // Six indices from the VAO's element buffer draw the two triangles of the quad.
        glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_INT, 0L);
        GlStateSaver.checkpoint("GuiStageRenderer.render.afterDrawElements");

        // Restore viewport and scissor, then the saved GL state.
        glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
        // Scissor was enabled above, so it is turned off again only if it was off before;
        // otherwise the old box is put back.
        if (oldScissorEnabled) {
            glScissor(oldScissorBox[0], oldScissorBox[1], oldScissorBox[2], oldScissorBox[3]);
        } else {
            glDisable(GL_SCISSOR_TEST);
        }
        state.restore();
        GlStateSaver.checkpoint("GuiStageRenderer.render.afterRestore");
    }

    /**
     * Render the stage as a flat 2D textured quad (no perspective).
     */
    public static void render2D(int x, int y, int width, int height) {
        if (!initialized) init();
        if (stageTexture == 0) return;

        GlStateSaver state = GlStateSaver.capture();
        GlStateSaver.checkpoint("GuiStageRenderer.render2D.afterSave");

        int[] oldViewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, oldViewport);

        // Fetches the plain main scene framebuffer; depth testing and depth writes are off below,
        // so this path uses no depth.
        int mainFbo = CsmSceneFboProvider.mainSceneFbo();
        GlStateSaver.checkpoint("GuiStageRenderer.render2D.afterGetMainFbo");
        if (mainFbo > 0) {
            glBindFramebuffer(GL_FRAMEBUFFER, mainFbo);
            GlStateSaver.checkpoint("GuiStageRenderer.render2D.afterBindMainFbo");
        }

        glViewport(x, y, width, height);
        // With depth test and depth writes off, the quad lies over whatever the viewport already
        // holds and is blended by its alpha.
        glDisable(GL_DEPTH_TEST);
        glDepthMask(false);
        glColorMask(true, true, true, true);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glDisable(GL_CULL_FACE);

        // Unbind any texture sampler configs lying around
        glBindSampler(0, 0);

        GlStateSaver.checkpoint("GuiStageRenderer.render2D.afterSetupStates");

        glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer m16 = stack.mallocFloat(16);
            new Matrix4f().get(m16); // identity for projection in 2D mode
            glUniformMatrix4fv(projectionLocation, false, m16);

            // Map the quad's XZ plane onto clip-space XY
            Matrix4f viewport = new Matrix4f();
			// A vertex maps to clip (2x, -2z, 0). Corner (-0.5, 0, 0.5) with UV (0, 1) lands at
			// (-1, -1), the bottom-left, and corner (0.5, 0, -0.5) with UV (1, 0) lands at (1, 1),
			// so the quad fills the viewport with the image's first row at the top.
			viewport.m00(2); // scale X by 2
            viewport.m11(0); // flatten Y
            viewport.m21(-2); // Z into Y, scaled by 2 and inverted
            viewport.m22(0); // flatten depth
            viewport.get(m16);
            glUniformMatrix4fv(modelViewLocation, false, m16);
        }
        glUniform1i(textureLocation, 0);

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, stageTexture);

        glBindVertexArray(vertexArray);
        // This path sets no scissor, so the viewport alone clips the quad.
        glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_INT, 0L);
        GlStateSaver.checkpoint("GuiStageRenderer.render2D.afterDrawElements");

        // The viewport is put back before the captured state is restored.
        glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);

        state.restore();
        GlStateSaver.checkpoint("GuiStageRenderer.render2D.afterRestore");
    }

    /**
     * Creates and compiles one shader of the given type and returns its id; a failed compile
     * throws with the driver's info log, which also stops init before initialized is set.
     */
    private static int compileShader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
            throw new RuntimeException("[CSM] Stage shader compile failed:\n" + glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
