/*
 * Draws a translucent white box, 0.6 wide and 1.8 tall, at the pose with a small shader of its
 * own. The first successful render builds the program and the vertex array and keeps them in
 * static fields. Every later call reuses them. Each draw saves the GL state, binds the main scene
 * framebuffer when there is one, draws the box's triangles and restores the state.
 */
package jaltalix;

import java.nio.FloatBuffer;

import net.norterio.jaltalix.client.runtime.CsmSceneFboProvider;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * The box drawn in place of the player while the model is still loading: a translucent box of the player's
 * size at the pose.
 */
final class EquipmentOverlayRenderer {
    /**
     * The box spans -0.3 to 0.3 on x and z and 0 to 1.8 on y, so its base sits at the pose origin.
     */
    private static final float HALF_WIDTH = 0.3f;
    private static final float HEIGHT = 1.8f;
    /**
     * A program of zero means not yet built, so init also works as the first-use check.
     */
    private static int program;
    private static int vao;
    private static int mvpLoc;
    private static int colorLoc;

    private EquipmentOverlayRenderer() {
    }

    /** Draws the box; false when it can't be drawn here (no projection, or a shader pack in use). */
    static boolean render(class_4587 poseStack, Quaternionf cameraRot, int packedLight, Matrix4f projection, boolean inWorld,
                          ShaderApi shaderApi) {
        // init runs after the cheap checks, so GL objects are only built when the box will be
        // drawn.
        if (projection == null || shaderApi.isShaderActive() || !init()) {
            return false;
        }
        // mvp = projection × inverse camera rotation × pose matrix; a unit quaternion's conjugate
        // is its inverse rotation.
        Matrix4f mvp = new Matrix4f(projection)
            .mul(new Matrix4f().rotation(new Quaternionf(cameraRot).conjugate()))
            .mul(poseStack.method_23760().method_23761());
        // restore sits in finally, so it also runs when a GL call throws.
        GlStateSaver state = GlStateSaver.capture();
        try {
            int fbo = CsmSceneFboProvider.mainSceneFbo();
            if (fbo > 0) {
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            }
            // In the world the box is depth-tested against the scene with LEQUAL; elsewhere it
            // draws over everything.
            if (inWorld) {
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthFunc(GL11.GL_LEQUAL);
            } else {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
            // With depth writes and culling off, the far faces still show through the translucent
            // near ones.
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL20.glUseProgram(program);
            float[] m = new float[16];
            GL20.glUniformMatrix4fv(mvpLoc, false, mvp.get(m));
            GL20.glUniform4f(colorLoc, 1.0f, 1.0f, 1.0f, 0.35f);
            GL30.glBindVertexArray(vao);
            // 36 vertices = 6 faces × 2 triangles × 3 corners.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 36);
            GL30.glBindVertexArray(0);
        } finally {
            state.restore();
        }
        return true;
    }

    private static boolean init() {
        if (program != 0) {
            return true;
        }
        program = PhysicsDebugRenderer.compileProgram(
            "#version 330 core\nlayout(location = 0) in vec3 aPos;\nuniform mat4 uMvp;\n"
                + "void main() {\n    gl_Position = uMvp * vec4(aPos, 1.0);\n}\n",
            "#version 330 core\nuniform vec4 uColor;\nout vec4 FragColor;\n"
                + "void main() {\n    FragColor = uColor;\n}\n");
        // A failed compile leaves program at zero, so the next render tries to build again.
        if (program == 0) {
            return false;
        }
        mvpLoc = GL20.glGetUniformLocation(program, "uMvp");
        colorLoc = GL20.glGetUniformLocation(program, "uColor");
        float w = HALF_WIDTH;
        float h = HEIGHT;
        // Corners 0-3 lie at z = -w and 4-7 at z = +w. Each six indices form one face, e.g. 0,1,2
        // and 0,2,3 make the z = -w face.
        float[][] corners = {{-w, 0, -w}, {w, 0, -w}, {w, h, -w}, {-w, h, -w}, {-w, 0, w}, {w, 0, w}, {w, h, w}, {-w, h, w}};
        int[] faces = {0, 1, 2, 0, 2, 3, 5, 4, 7, 5, 7, 6, 4, 0, 3, 4, 3, 7, 1, 5, 6, 1, 6, 2, 3, 2, 6, 3, 6, 7, 4, 5, 1, 4, 1, 0};
        FloatBuffer vertices = MemoryUtil.memAllocFloat(faces.length * 3);
        try {
            for (int corner : faces) {
                vertices.put(corners[corner]);
            }
            vertices.flip();
            vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vao);
            int vbo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
            // A stride of 12 bytes is three floats per vertex at attribute 0, which matches aPos.
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 12, 0L);
            GL20.glEnableVertexAttribArray(0);
            GL30.glBindVertexArray(0);
        } finally {
            MemoryUtil.memFree(vertices);
        }
        return true;
    }
}
