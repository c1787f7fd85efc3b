package com.zalbetro.ngengine.render;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL30.*;

/**
 * Renders a {@link DebugDrawList} to the currently-bound framebuffer using the
 * existing camera view / projection matrices.
 *
 * <p>Each pass uploads its lines and points into a single VBO and draws them
 * with {@code glDrawArrays(GL_LINES, ...)} and {@code glDrawArrays(GL_POINTS, ...)}.
 *
 * <p>X-ray primitives are drawn in a separate pass with {@code GL_DEPTH_TEST}
 * disabled so they render on top of geometry.
 */
public class DebugRenderer {

    private int shaderProgram;
    private int vao;
    private int vbo;

    private int uViewLoc;
    private int uProjLoc;
    private int uPointSizeLoc;

    private final FloatBuffer matBuf = BufferUtils.createFloatBuffer(16);

    private boolean initialized;

    public boolean init() {
        String vs =
            "#version 330 core\n" +
            "layout(location = 0) in vec3 aPos;\n" +
            "layout(location = 1) in vec4 aColor;\n" +
            "uniform mat4 uView;\n" +
            "uniform mat4 uProj;\n" +
            "uniform float uPointSize;\n" +
            "out vec4 vColor;\n" +
            "void main() {\n" +
            "    gl_Position = uProj * uView * vec4(aPos, 1.0);\n" +
            "    vColor = aColor;\n" +
            "    gl_PointSize = uPointSize;\n" +
            "}\n";

        String fs =
            "#version 330 core\n" +
            "in vec4 vColor;\n" +
            "out vec4 FragColor;\n" +
            "void main() {\n" +
            "    FragColor = vColor;\n" +
            "}\n";

        shaderProgram = buildShader(vs, fs);
        if (shaderProgram == 0) return false;

        uViewLoc  = glGetUniformLocation(shaderProgram, "uView");
        uProjLoc  = glGetUniformLocation(shaderProgram, "uProj");
        uPointSizeLoc = glGetUniformLocation(shaderProgram, "uPointSize");

        vao = glGenVertexArrays();
        vbo = glGenBuffers();

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, 0L, GL_DYNAMIC_DRAW);

        // aPos  (location 0): 3 floats at offset 0,  stride 7 floats
        int stride = 7 * Float.BYTES;
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0L);
        glEnableVertexAttribArray(0);

        // aColor (location 1): 4 floats at offset 3 floats
        glVertexAttribPointer(1, 4, GL_FLOAT, false, stride, 3L * Float.BYTES);
        glEnableVertexAttribArray(1);

        glBindVertexArray(0);

        initialized = true;
        return true;
    }

    /**
     * Render all geometry in {@code drawList} using {@code view} and {@code proj}.
     * Assumes the correct framebuffer is already bound with a valid viewport set.
     */
    public void render(DebugDrawList drawList, Matrix4f view, Matrix4f proj) {
        if (!initialized || drawList == null || !drawList.hasData()) return;

        glUseProgram(shaderProgram);
        uploadMatrix(uViewLoc, view);
        uploadMatrix(uProjLoc, proj);
        glEnable(0x8642); // GL_PROGRAM_POINT_SIZE

        glLineWidth(1.5f);

        // ── Depth-tested pass ────────────────────────────────────────────────
        renderPass(drawList, false);

        // ── X-ray pass (disable depth test so segments paint over everything) ─
        glDisable(GL_DEPTH_TEST);
        renderPass(drawList, true);
        glEnable(GL_DEPTH_TEST);

        glDisable(0x8642);
        glUseProgram(0);
    }

    private void renderPass(DebugDrawList drawList, boolean xray) {
        int lineCount = drawList.getLineCount(xray);
        int pointCount = drawList.getPointCount(xray);
        if (lineCount == 0 && pointCount == 0) return;

        int lineVertexCount = lineCount * 2;
        int totalVertexCount = lineVertexCount + pointCount;

        // Build interleaved float array: x,y,z,r,g,b,a per vertex
        float[] lineVerts = lineCount > 0 ? drawList.packLineVertices(xray) : new float[0];
        float[] pointVerts = pointCount > 0 ? drawList.packPointVertices(xray) : new float[0];
        int totalFloats = lineVerts.length + pointVerts.length;

        FloatBuffer buf = BufferUtils.createFloatBuffer(totalFloats);
        if (lineVerts.length > 0) {
            buf.put(lineVerts);
        }
        if (pointVerts.length > 0) {
            buf.put(pointVerts);
        }
        buf.flip();

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, buf, GL_DYNAMIC_DRAW);
        if (lineVertexCount > 0) {
            glUniform1f(uPointSizeLoc, 1f);
            glDrawArrays(GL_LINES, 0, lineVertexCount);
        }
        if (pointCount > 0) {
            glUniform1f(uPointSizeLoc, drawList.getPointSize(xray));
            glDrawArrays(GL_POINTS, lineVertexCount, pointCount);
        }
        glBindVertexArray(0);
    }

    public void shutdown() {
        if (vao != 0) glDeleteVertexArrays(vao);
        if (vbo != 0) glDeleteBuffers(vbo);
        if (shaderProgram != 0) glDeleteProgram(shaderProgram);
        initialized = false;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void uploadMatrix(int loc, Matrix4f mat) {
        matBuf.clear();
        mat.get(matBuf);
        matBuf.position(16); // JOML get() leaves the position unchanged; advance it so flip() keeps 16 elements
        matBuf.flip();
        glUniformMatrix4fv(loc, false, matBuf);
    }

    private static int buildShader(String vertSrc, String fragSrc) {
        int vs = glCreateShader(GL_VERTEX_SHADER);
        glShaderSource(vs, vertSrc);
        glCompileShader(vs);
        if (glGetShaderi(vs, GL_COMPILE_STATUS) == 0) {
            System.err.println("[DebugRenderer] Vertex shader error: " + glGetShaderInfoLog(vs));
            glDeleteShader(vs);
            return 0;
        }

        int fs = glCreateShader(GL_FRAGMENT_SHADER);
        glShaderSource(fs, fragSrc);
        glCompileShader(fs);
        if (glGetShaderi(fs, GL_COMPILE_STATUS) == 0) {
            System.err.println("[DebugRenderer] Fragment shader error: " + glGetShaderInfoLog(fs));
            glDeleteShader(vs);
            glDeleteShader(fs);
            return 0;
        }

        int prog = glCreateProgram();
        glAttachShader(prog, vs);
        glAttachShader(prog, fs);
        glLinkProgram(prog);
        glDeleteShader(vs);
        glDeleteShader(fs);

        if (glGetProgrami(prog, GL_LINK_STATUS) == 0) {
            System.err.println("[DebugRenderer] Link error: " + glGetProgramInfoLog(prog));
            glDeleteProgram(prog);
            return 0;
        }
        return prog;
    }
}
