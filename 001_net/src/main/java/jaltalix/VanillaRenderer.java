/*
 * Draws the model with a small GL program of its own: the vertex stage places each vertex by
 * projection times view times model, and the fragment stage multiplies the texture sample by the
 * material's diffuse colour, drops fragments under 0.01 alpha and scales RGB by a light factor.
 * init compiles the program and looks up its uniforms once. render and drawModel each capture GL
 * state, pick a framebuffer and depth mode, call begin for the shared uniforms, then draw each
 * material's index range from a VAO, restoring state in a finally block. After destroy, both draw
 * paths return early.
 */
package jaltalix;

import net.norterio.jaltalix.client.runtime.CsmSceneFboProvider;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_765;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws the model with its own GL program when no shader pack takes the draw: each material's diffuse
 * texture times its diffuse colour, scaled by the light level. In the world it draws at the player's pose;
 * {@link #drawModel} draws a preview into a rectangle of a screen.
 */
public final class VanillaRenderer extends ShaderPass<ShadowRenderState> {
    /**
     * Only attribute locations 0 (position) and 2 (UV) of the bound VAO are read; any other
     * attributes in it are ignored by this program.
     */
    private static final String VERTEX = "#version 330 core\n"
        + "layout(location = 0) in vec3 aPos;\n"
        + "layout(location = 2) in vec2 aUv;\n"
        + "uniform mat4 uModel;\nuniform mat4 uView;\nuniform mat4 uProj;\n"
        + "out vec2 vUv;\n"
        + "void main() {\n    gl_Position = uProj * uView * uModel * vec4(aPos, 1.0);\n    vUv = aUv;\n}\n";
    /**
     * Alpha under 0.01 is discarded, so fully transparent texels write neither colour nor depth;
     * the light factor scales RGB only and alpha passes through unchanged.
     */
    private static final String FRAGMENT = "#version 330 core\n"
        + "in vec2 vUv;\n"
        + "uniform sampler2D uTex;\nuniform vec4 uDiffuse;\nuniform float uLight;\n"
        + "out vec4 FragColor;\n"
        + "void main() {\n    vec4 color = texture(uTex, vUv) * uDiffuse;\n    if (color.a < 0.01) discard;\n"
        + "    FragColor = vec4(color.rgb * uLight, color.a);\n}\n";

    /**
     * 0 means not compiled or already destroyed; render and drawModel test this first and draw
     * nothing.
     */
    private int shader;
    private int modelLoc, viewLoc, projLoc, texLoc, diffuseLoc, lightLoc;

    public VanillaRenderer(ShadowRenderState mesh) {
        super(mesh);
    }

    public void init() {
        // When compileProgram answers 0 the uniform lookups are skipped and shader stays 0, which
        // keeps both draw paths disabled.
        shader = PhysicsDebugRenderer.compileProgram(VERTEX, FRAGMENT);
        if (shader == 0) {
            return;
        }
        modelLoc = GL20.glGetUniformLocation(shader, "uModel");
        viewLoc = GL20.glGetUniformLocation(shader, "uView");
        projLoc = GL20.glGetUniformLocation(shader, "uProj");
        texLoc = GL20.glGetUniformLocation(shader, "uTex");
        diffuseLoc = GL20.glGetUniformLocation(shader, "uDiffuse");
        lightLoc = GL20.glGetUniformLocation(shader, "uLight");
    }

    /** Draws the model (and its equipment layers) at the pose; the float is the body yaw. */
    @Override
    public boolean render(class_4587 poseStack, Quaternionf cameraOrientation, int packedLight, float partialTick) {
        Matrix4f projection = mesh.getProjection();
        // False means nothing was drawn: before a successful init, until the mesh reports it is
        // uploaded, or while no projection has been captured.
        if (shader == 0 || !mesh.isUploaded() || projection == null) {
            return false;
        }
        Matrix4f pose = new Matrix4f(poseStack.method_23760().method_23761());
        // The view holds rotation only: the conjugate of the camera orientation undoes it, and no
        // translation is added here.
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(cameraOrientation).conjugate());
        // Maps the larger of the two values taken from packedLight into 0.4 to 1.0: 0 gives 0.4,
        // 15 gives 0.4 + 0.6 = 1.0, and 7 gives 0.4 + 0.28 = 0.68.
        float light = 0.4f + 0.6f * Math.max(class_765.method_24186(packedLight), class_765.method_24187(packedLight)) / 15f;
        // Captured before any binding, so state.restore in the finally block runs even when a draw
        // throws.
        GlStateSaver state = GlStateSaver.capture();
        try {
            int fbo = CsmSceneFboProvider.mainSceneFbo();
            // With no scene framebuffer (0 or less) the draw goes into whatever framebuffer is
            // already bound.
            if (fbo > 0) {
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            }
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            begin(view, projection, light);
            draw(mesh, mesh.getVao(), computeModelMatrix(pose, partialTick, mesh.getModelScale(),
                mesh.getModelMatrix()), mesh.getWhiteTextureId());
            // Each attachment layer uses its own VAO, transform and white texture, but its model
            // matrix is computed with a partial tick of 0 while the main model gets the frame's
            // partialTick.
            for (AttachmentSolver.ModelLayer pass : mesh.getPassList()) {
                draw(pass.attachment, pass.attachment.getIrisVao(),
                    computeModelMatrix(pose, 0.0F, mesh.getModelScale(), pass.transform), pass.attachment.getWhiteTextureId());
            }
        } finally {
            state.restore();
        }
        return true;
    }

    /**
     * Draws the model into the rectangle (GL window coordinates) of the framebuffer the state names
     * (getTargetFramebuffer; 0: the current one). A model draw clears the depth there first; an overlay draws
     * over everything.
     */
    public void drawModel(int x, int y, int width, int height, int texId, Matrix4f view, Matrix4f projection, boolean model) {
        // Returns before touching any GL state when the rectangle is empty or negative.
        if (shader == 0 || !mesh.isUploaded() || width <= 0 || height <= 0) {
            return;
        }
        // Viewport and the scissor flag are read by hand here because they are put back by hand
        // after state.restore in the finally block.
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GlStateSaver state = GlStateSaver.capture();
        try {
            if (mesh.getTargetFramebuffer() > 0) {
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mesh.getTargetFramebuffer());
            }
            GL11.glViewport(x, y, width, height);
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(x, y, width, height);
            // A model draw clears depth only inside the scissor rectangle, so the preview does not
            // depth-test against what was drawn there before; an overlay turns depth testing off.
            if (model) {
                GL11.glDepthMask(true);
                GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthFunc(GL11.GL_LEQUAL);
            } else {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
            // The scale is applied first and the model matrix multiplied on the right, so vertices
            // go through the model matrix before the scale; a null model matrix leaves only the
            // scale.
            Matrix4f modelMatrix = new Matrix4f().scale(mesh.getModelScale());
            if (mesh.getModelMatrix() != null) {
                modelMatrix.mul(mesh.getModelMatrix());
            }
            // Light 1.0: previews are drawn at full brightness, unlike the world path.
            begin(view, projection, 1.0f);
            draw(mesh, mesh.getVao(), modelMatrix, texId);
        } finally {
            state.restore();
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            // Scissor testing is turned off again only when it was off on entry.
            if (!scissor) {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            }
        }
    }

    /** The held item in a preview: Minecraft's item renderer draws it, the model adds nothing. */
    public void drawItem(int x, int y, int width, int height, float qw, float qx, float qy, float qz,
                         float offsetX, float offsetY, float centerY, float viewHeight, boolean orbit,
                         class_1799 item, AttachmentRenderState state, float modelScale, long vanillaLight, long worldTime,
                         String contentSignature) {
    }

    /** As {@link #drawItem}, with the view and projection given. */
    public void drawItemTransformed(int x, int y, int width, int height, Matrix4f view, Matrix4f projection,
                                    class_1799 item, AttachmentRenderState state, float modelScale, long vanillaLight,
                                    long worldTime, String contentSignature) {
    }

    public void destroy() {
        if (shader != 0) {
            GL20.glDeleteProgram(shader);
            shader = 0;
        }
    }

    /**
     * Sets what every draw of one pass shares; the model matrix and diffuse colour are set per
     * draw. The sampler is tied to unit 0, the unit made active here, so draw binds textures
     * there.
     */
    private void begin(Matrix4f view, Matrix4f projection, float light) {
        GL20.glUseProgram(shader);
        uploadMatrix4(viewLoc, view);
        uploadMatrix4(projLoc, projection);
        GL20.glUniform1i(texLoc, 0);
        GL20.glUniform1f(lightLoc, light);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glDepthMask(true);
    }

    /**
     * fallbackTexture is the texture for materials without one: render passes a white texture,
     * drawModel passes its texId.
     */
    private void draw(AttachmentConfig model, int vao, Matrix4f modelMatrix, int fallbackTexture) {
        // VAO 0 has nothing to bind, so that model is skipped entirely.
        if (vao == 0) {
            return;
        }
        uploadMatrix4(modelLoc, modelMatrix);
        // applyFrontFace gets only the linear 3x3 part of the model matrix, without translation,
        // to set the front face for this transform.
        applyFrontFace(modelMatrix.get3x3(new Matrix3f()));
        GL30.glBindVertexArray(vao);
        for (DrawCall prim : model.getMaterials()) {
            // Materials with no indices are skipped before any cull, blend or texture state
            // changes.
            if (prim.indexCount <= 0) {
                continue;
            }
            // Cull and blend are set again for every material, so one material's state never
            // carries into the next.
            if (prim.noCull) {
                GL11.glDisable(GL11.GL_CULL_FACE);
            } else {
                GL11.glEnable(GL11.GL_CULL_FACE);
                GL11.glCullFace(GL11.GL_BACK);
            }
            if (prim.isTranslucent()) {
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                GL11.glDisable(GL11.GL_BLEND);
            }
            // A material texture id of 0 or less falls back to fallbackTexture.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prim.textureId > 0 ? prim.textureId : fallbackTexture);
            GL20.glUniform4f(diffuseLoc, prim.diffuseR, prim.diffuseG, prim.diffuseB, prim.diffuseA);
            // indexOffset is passed as the byte offset into the element buffer of the bound VAO.
            GL11.glDrawElements(GL11.GL_TRIANGLES, prim.indexCount, GL11.GL_UNSIGNED_INT, prim.indexOffset);
        }
        // Unbound so later GL code cannot change this VAO by accident.
        GL30.glBindVertexArray(0);
    }
}
