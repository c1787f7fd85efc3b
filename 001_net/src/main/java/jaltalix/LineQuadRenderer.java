/*
 * Draws thick line segments by turning each one into a screen-space quad. Each endpoint is
 * projected through a caller-supplied matrix, divided into normalized device coordinates, pushed
 * out perpendicular to the projected direction by half the requested pixel width, and written out
 * as two triangles of interleaved position and colour. The shader program, vertex array and buffer
 * are static and created lazily on the first non-empty draw, then reused, with the buffer
 * re-uploaded on every draw. The bound program, vertex array and array buffer are saved before
 * drawing and restored afterwards, and a current GL context is needed on the calling thread.
 */
package jaltalix;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

/**
 * Utility to render line segments via generated screen-space quads.
 */
public final class LineQuadRenderer {

    /**
     * The class holds only static state and methods, so no instances are created.
     */
    private LineQuadRenderer() {}

    private static int program;
    private static int vertexArray;
    private static int vertexBuffer;
    /**
     * This is set only as the last step of initialize, so a compile or link exception leaves it
     * false and the next draw runs initialize again.
     */
    private static boolean initialized;


    /**
     * Seven floats give 28 bytes per vertex, which must match both the write order in
     * addQuadVertex and the attribute offsets set in initialize.
     */
    private static final int VERTEX_STRIDE = (3 + 4) * Float.BYTES; // position + color

    /**
     * Projection is done on the CPU, so this shader only passes the already-NDC position through
     * with w set to 1.
     */
    private static final String VERTEX_SHADER_SOURCE = "#version 150 core\n" +
        "in vec3 aPosNdc;\n" + // NDC coords (-1..1)
        "in vec4 aColor;\n" +
        "out vec4 vColor;\n" +
        "void main() {\n" +
        "    gl_Position = vec4(aPosNdc, 1.0);\n" +
        "    vColor = aColor;\n" +
        "}\n";

    private static final String FRAGMENT_SHADER_SOURCE = "#version 150 core\n" +
        "in vec4 vColor;\n" +
        "out vec4 FragColor;\n" +
        "void main() {\n" +
        "    FragColor = vColor;\n" +
        "}\n";

    /**
     * Attribute locations 0 and 1 are fixed before linking, and the vertex array is built after
     * linking so it records the interleaved layout against vertexBuffer.
     */
    private static void initialize() {
        int vs = compileShader(GL20.GL_VERTEX_SHADER, VERTEX_SHADER_SOURCE);
        int fs = compileShader(GL20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_SOURCE);
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        // Bind attrib names before linking so VAO attrib pointers match.
        GL20.glBindAttribLocation(program, 0, "aPosNdc");
        GL20.glBindAttribLocation(program, 1, "aColor");
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL20.GL_FALSE) {
            String info = GL20.glGetProgramInfoLog(program);
            throw new RuntimeException("[CSM] LineQuad shader link failed:\n" + info);
        }
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);

        vertexArray = GL30.glGenVertexArrays();
        vertexBuffer = GL15.glGenBuffers();

        GL30.glBindVertexArray(vertexArray);
        // glVertexAttribPointer captures whichever array buffer is bound, so the buffer must be
        // bound before the two pointer calls below.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        // position
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, VERTEX_STRIDE, 0);
        // color
        GL20.glEnableVertexAttribArray(1);
        // Colour begins after the three position floats, at byte offset 12.
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, VERTEX_STRIDE, 3 * Float.BYTES);
        // Unbinding here keeps later state changes from being recorded into this vertex array.
        GL30.glBindVertexArray(0);

        initialized = true;
    }

    /**
     * Draw a list of line segments as screen-space quads.
     *
     * @param p         matrix transforming segment points to clip space
     * @param vpW       viewport width in pixels (used for conversion)
     * @param vpH       viewport height
     * @param widthPx   desired line width in pixels
     * @param segments  float array: [sx,sy,sz, ex,ey,ez, r,g,b,a]
     */
    public static void drawLineQuads(Matrix4f p, int vpW, int vpH, float widthPx, float[] segments) {
        // Null or empty input returns before any GL work, including lazy initialization.
        if (segments == null || segments.length == 0) return;
        // Each segment takes exactly ten floats, so a length of 25, for example, is rejected.
        if ((segments.length % 10) != 0)
            throw new IllegalArgumentException("segments length must be multiple of 10");
        if (!initialized) initialize();

        // each segment -> 6 vertices (2 triangles) -> 6 * (3+4) floats
        float[] verts = new float[(segments.length / 10) * 6 * 7];
        // idx is the write cursor into verts, and after the loop it holds the number of floats
        // actually filled, which is fewer than verts.length when segments are skipped.
        int idx = 0;

        // NDC spans 2 units across the viewport, so for vpW = 800 one pixel is 0.0025 NDC;
        // Math.max keeps a zero-sized viewport from dividing by zero.
        float sx2 = 2f / Math.max(1, vpW);
        float sy2 = 2f / Math.max(1, vpH);

        for (int i = 0; i < segments.length; i += 10) {
            float x0 = segments[i];
            float y0 = segments[i + 1];
            float z0 = segments[i + 2];
            float x1 = segments[i + 3];
            float y1 = segments[i + 4];
            float z1 = segments[i + 5];
            float r = segments[i + 6];
            float g = segments[i + 7];
            float b = segments[i + 8];
            float a = segments[i + 9];

            // transform to clip space
            Vector4f c0 = new Vector4f(x0, y0, z0, 1f).mul(p);
            Vector4f c1 = new Vector4f(x1, y1, z1, 1f).mul(p);
            // guard near-plane
            if (c0.w <= 1e-5f || c1.w <= 1e-5f)
                continue;
            // Both w values are positive here, so the perspective divide is well defined.
            float sxNDC0 = c0.x / c0.w;
            float syNDC0 = c0.y / c0.w;
            float szNDC0 = c0.z / c0.w;
            float sxNDC1 = c1.x / c1.w;
            float syNDC1 = c1.y / c1.w;
            float szNDC1 = c1.z / c1.w;

            Vector2f dirNDC = new Vector2f(sxNDC1 - sxNDC0, syNDC1 - syNDC0);
            float len = dirNDC.length();
            // If both endpoints project to the same screen point there is no direction to offset
            // along, so the segment is dropped.
            if (len < 1e-6f)
                continue;
            dirNDC.div(len);
            // Rotating the unit direction by 90 degrees gives the offset axis across the line.
            Vector2f perpNDC = new Vector2f(-dirNDC.y, dirNDC.x);

            // Half-width is clamped to at least 0.5 pixels, so any width below 1 still produces a
            // quad about one pixel wide.
            float halfPx = Math.max(0.5f, widthPx * 0.5f);
            // pixel -> NDC scaling already via sx2 / sy2
            float ndcHalfW = perpNDC.x * halfPx * sx2;
            float ndcHalfH = perpNDC.y * halfPx * sy2;

            // These are the four quad corners, left and right of the start and end points.
            float lx0 = sxNDC0 - ndcHalfW;
            float ly0 = syNDC0 - ndcHalfH;
            float rx0 = sxNDC0 + ndcHalfW;
            float ry0 = syNDC0 + ndcHalfH;
            float lx1 = sxNDC1 - ndcHalfW;
            float ly1 = syNDC1 - ndcHalfH;
            float rx1 = sxNDC1 + ndcHalfW;
            float ry1 = syNDC1 + ndcHalfH;

            // triangle 1: start-left, start-right, end-left
            idx = addQuadVertex(verts, idx, lx0, ly0, r, g, b, a);
            idx = addQuadVertex(verts, idx, rx0, ry0, r, g, b, a);
            idx = addQuadVertex(verts, idx, lx1, ly1, r, g, b, a);
            // triangle 2: end-left, start-right, end-right
            idx = addQuadVertex(verts, idx, lx1, ly1, r, g, b, a);
            idx = addQuadVertex(verts, idx, rx0, ry0, r, g, b, a);
            idx = addQuadVertex(verts, idx, rx1, ry1, r, g, b, a);
        }

        // When every segment was skipped, the method returns before touching any GL binding.
        if (idx == 0)
            return; // nothing to draw

        // The caller's bindings are captured so the finally block can restore them.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);

        boolean debugGroupPushed = false;
        try {
            // Provide a readable tag in GL debuggers
            debugGroupPushed = pushDebugGroup("CSM.LineQuadRenderer.drawSegments");

            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vertexArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);

            // LWJGL needs off-heap memory, and it can be freed right after glBufferData because
            // that call copies the data into the GL buffer.
            FloatBuffer fb = MemoryUtil.memAllocFloat(idx);
            fb.put(verts, 0, idx).flip();
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, fb, GL15.GL_DYNAMIC_DRAW);
            MemoryUtil.memFree(fb);

            // Seven floats per vertex, so for example two segments give 84 floats and 12 vertices.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, idx / 7);
            GL11.glFlush();

            GlStateSaver.checkpoint("LineQuadRenderer.afterDrawArrays");
        } finally {
            // The finally block restores bindings even if drawing throws, and it pops the debug
            // group only if one was pushed.
            if (debugGroupPushed)
                GL43.glPopDebugGroup();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
            GL30.glBindVertexArray(previousVao);
            GL20.glUseProgram(previousProgram);
        }
    }

    private static boolean pushDebugGroup(String label) {
        GLCapabilities caps = GL.getCapabilities();
        // Debug groups are used only when GL 4.3 or KHR_debug is available, and otherwise the draw
        // goes ahead untagged.
        if (caps.OpenGL43 || caps.GL_KHR_debug) {
            GL43.glPushDebugGroup(GL43.GL_DEBUG_SOURCE_APPLICATION, 0, label);
            return true;
        }
        return false;
    }

    private static int addQuadVertex(float[] arr, int idx, float x, float y, float r, float g, float b, float a) {
        arr[idx++] = x;
        arr[idx++] = y;
        // Every vertex gets this same depth, whatever the segment's projected z.
        arr[idx++] = -0.5f; // fixed NDC depth for all line vertices
        arr[idx++] = r;
        arr[idx++] = g;
        arr[idx++] = b;
        arr[idx++] = a;
        return idx;
    }

    /**
     * This compiles one shader stage and throws with the driver's info log on failure, otherwise
     * it returns the shader handle for initialize to attach.
     */
    private static int compileShader(int type, String src) {
        int sh = GL20.glCreateShader(type);
        GL20.glShaderSource(sh, src);
        GL20.glCompileShader(sh);
        if (GL20.glGetShaderi(sh, GL20.GL_COMPILE_STATUS) == GL20.GL_FALSE) {
            String info = GL20.glGetShaderInfoLog(sh);
            throw new RuntimeException("[CSM] LineQuad shader compile failed:\n" + info);
        }
        return sh;
    }

}
