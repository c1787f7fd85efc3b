/*
 * Draws physics debug lines and points in world space through one small OpenGL 3.3 program, one
 * vertex array and one streaming vertex buffer. initialize compiles the shaders, looks up the four
 * uniforms, sets an interleaved layout of seven floats per vertex (position, then RGBA color) and
 * sets ready; render and renderRawLines do nothing until ready is true. Each draw packs line
 * vertices followed by point vertices into a reused native buffer and uploads it. It then issues a
 * line draw over the first range and a point draw over the second. dispose frees the GL objects
 * and the native buffer and clears ready; every call needs a current GL context.
 */
package jaltalix;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Holds GL object names and off-heap memory from MemoryUtil, which garbage collection does not
 * reclaim; only dispose releases them.
 */
public final class PhysicsDebugRenderer {
    /** Shader program shared by point and line passes. */
    public int program;
    /** Vertex array shared by point and line passes. */
    public int vao;
    /** Vertex buffer with position(3) + color(4). */
    public int vbo;
    /** Uniform location of the view matrix. */
    public int viewUniform;
    /** Uniform location of the projection matrix. */
    public int projUniform;
    /** Uniform location of point size. */
    public int pointSizeUniform;
    /** Uniform location for camera offset subtracted from vertices. */
    public int cameraOffsetUniform;

    /** Reusable matrix upload buffer. */
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    /** Reusable vertex upload buffer. */
    public FloatBuffer vertexData;
    /** Current vertex buffer capacity in floats. */
    public int bufferCapacity;
    /** Current VBO byte size. */
    public int bufferBytes;
    /** Whether GL resources were initialized successfully. */
    public boolean ready;
    /** Used to print a one-time confirmation once debug data first hits the renderer. */
    private boolean loggedFirstRender;

    /**
     * Allocates GL resources for debug points and lines.
     */
    private boolean initialize() {
        // The vertex shader subtracts uCameraOffset before applying view and projection, so
        // callers pass world positions plus the camera position as the offset. It also writes
        // gl_PointSize on every vertex.
        String vertexSource = "#version 330 core\nlayout(location = 0) in vec3 aPos;\nlayout(location = 1) in vec4 aColor;\nuniform mat4 uView;\nuniform mat4 uProj;\nuniform float uPointSize;\nuniform vec3 uCameraOffset;\nout vec4 vColor;\nvoid main() {\n    gl_Position = uProj * uView * vec4(aPos - uCameraOffset, 1.0);\n    vColor = aColor;\n    gl_PointSize = uPointSize;\n}\n";
        String fragmentSource = "#version 330 core\nin vec4 vColor;\nout vec4 FragColor;\nvoid main() {\n    FragColor = vColor;\n}\n";
        // compileProgram returns 0 on any compile or link failure, so ready stays false and later
        // render calls return at once.
        this.program = compileProgram(vertexSource, fragmentSource);
        if (this.program == 0) {
            return false;
        }
        this.viewUniform = GL30.glGetUniformLocation(this.program, "uView");
        this.projUniform = GL30.glGetUniformLocation(this.program, "uProj");
        this.pointSizeUniform = GL30.glGetUniformLocation(this.program, "uPointSize");
        this.cameraOffsetUniform = GL30.glGetUniformLocation(this.program, "uCameraOffset");
        this.vao = GL30.glGenVertexArrays();
        this.vbo = GL30.glGenBuffers();
        GL30.glBindVertexArray(this.vao);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, this.vbo);
        // Creates an empty store; bufferBytes stays 0, so the first upload always reallocates to
        // the real size.
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, 0L, GL30.GL_STREAM_DRAW);
        // Stride is 7 floats (28 bytes). Attribute 0 reads 3 position floats at offset 0, and
        // attribute 1 reads 4 color floats at byte offset 12, matching the shader's layout
        // locations.
        GL30.glVertexAttribPointer(0, 3, GL30.GL_FLOAT, false, 7 * Float.BYTES, 0L);
        GL30.glEnableVertexAttribArray(0);
        GL30.glVertexAttribPointer(1, 4, GL30.GL_FLOAT, false, 7 * Float.BYTES, 3 * Float.BYTES);
        GL30.glEnableVertexAttribArray(1);
        // Unbinding the VAO keeps unrelated buffer and attribute calls elsewhere from changing
        // this layout.
        GL30.glBindVertexArray(0);
        this.ready = true;
        System.out.println("[JaltaLix] PhysicsDebugRenderer initialized");
        return true;
    }

    /**
     * Renders cached debug lines and points for the current frame.
     */
    public final void render(DebugDrawCache data, Matrix4f view, Matrix4f proj, double camX, double camY, double camZ) {
        if (!this.ready || data == null || !data.hasData()) {
            return;
        }
        // Logs once per instance. Float counts are divided by 7 to get vertices, and line vertices
        // are halved at two per segment, so 140 line floats report 10 lines.
        if (!this.loggedFirstRender) {
            this.loggedFirstRender = true;
            int sampleLines = data.lines.floatCount / 7 + data.points.floatCount / 7;
            int samplePoints = data.lines.pointFloatCount / 7 + data.points.pointFloatCount / 7;
            System.out.printf("[JaltaLix] PhysDebug render: %d lines, %d points, cam=(%.1f,%.1f,%.1f)%n",
                    sampleLines / 2, samplePoints, camX, camY, camZ);
        }
        // Matrices are uploaded once and shared by both batches; only the camera offset and point
        // size change per batch.
        GL30.glUseProgram(this.program);
        uploadMatrix(this.viewUniform, view);
        uploadMatrix(this.projUniform, proj);
        GL30.glLineWidth(1.0f);
        this.renderBatch(data.lines, (float)camX, (float)camY, (float)camZ);
        // The second batch is drawn with depth testing off, so its primitives are not hidden by
        // nearer geometry; depth testing is switched on again afterwards.
        GL30.glDisable(GL30.GL_DEPTH_TEST);
        this.renderBatch(data.points, (float)camX, (float)camY, (float)camZ);
        GL30.glEnable(GL30.GL_DEPTH_TEST);
        GL30.glUseProgram(0);
    }

    /**
     * Relies on uploadVertices leaving the VAO and VBO bound for the draws that follow. Lines fill
     * vertices 0 to lc and points start at vertex lc. For example, 28 line floats and 21 point
     * floats give 4 line vertices and 3 points drawn from vertex 4; any partial vertex is dropped
     * by the division by 7.
     */
    private void renderBatch(DebugDrawCache.VertexBuffer buf, float offX, float offY, float offZ) {
        if (buf == null || !buf.hasVertices()) {
            return;
        }
        float[] lv = buf.verts;
        float[] pv = buf.pointVerts;
        this.uploadVertices(lv, buf.floatCount, pv, buf.pointFloatCount);
        GL30.glUniform3f(this.cameraOffsetUniform, offX, offY, offZ);
        int lineFloatCount = buf.floatCount;
        int lc = lineFloatCount / 7;
        if (lc > 0) {
            // Point size is set to 1 for the line draw because the shader copies the uniform into
            // gl_PointSize for every vertex.
            GL30.glUniform1f(this.pointSizeUniform, 1.0f);
            GL30.glDrawArrays(1, 0, lc);
        }
        int pc = buf.pointFloatCount / 7;
        if (pc > 0) {
            GL30.glUniform1f(this.pointSizeUniform, buf.pointSize);
            GL30.glDrawArrays(0, lc, pc);
        }
        GL30.glBindVertexArray(0);
    }

    /**
     * Uploads and draws raw line and point vertices without a camera offset.
     */
    private void renderRawLines(float[] lineData, float[] pointData, float pointSize, Matrix4f view, Matrix4f proj) {
        // Uses the full array lengths as float counts and a zero camera offset, so positions reach
        // the view matrix unchanged. Line width here is 2 instead of the 1 used by render.
        if (!this.ready) {
            return;
        }
        if (lineData.length == 0 && pointData.length == 0) {
            return;
        }
        GL30.glUseProgram(this.program);
        this.uploadMatrix(this.viewUniform, view);
        this.uploadMatrix(this.projUniform, proj);
        GL30.glUniform3f(this.cameraOffsetUniform, 0.0f, 0.0f, 0.0f);
        GL30.glLineWidth(2.0f);
        this.uploadVertices(lineData, lineData.length, pointData, pointData.length);
        int lc = lineData.length / 7;
        if (lc > 0) {
            GL30.glUniform1f(this.pointSizeUniform, 1.0f);
            GL30.glDrawArrays(1, 0, lc);
        }
        int pc = pointData.length / 7;
        System.out.println("[JaltaLix] PhysDebug renderRawLines: lines=" + lc + " points=" + pc);
        if (pc > 0) {
            GL30.glUniform1f(this.pointSizeUniform, pointSize);
            GL30.glDrawArrays(0, lc, pc);
        }
        GL30.glBindVertexArray(0);
    }

    /**
     * Uploads lines first, then points, so the draw can split them cleanly by vertex range.
     */
    private void uploadVertices(float[] lineData, int lineFloatCount, float[] pointData, int pointFloatCount) {
        int totalFloats = lineFloatCount + pointFloatCount;
        // The native buffer may be replaced here and its old contents dropped, which causes no
        // loss because it is refilled from scratch below.
        this.ensureCapacity(totalFloats);
        this.vertexData.clear();
        if (lineFloatCount > 0) {
            this.vertexData.put(lineData, 0, lineFloatCount);
        }
        if (pointFloatCount > 0) {
            this.vertexData.put(pointData, 0, pointFloatCount);
        }
        // flip sets the limit to the floats just written, so glBufferSubData uploads only this
        // call's data.
        this.vertexData.flip();
        GL30.glBindVertexArray(this.vao);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, this.vbo);
        int neededBytes = totalFloats * Float.BYTES;
        // The GL store only grows. It is reallocated when the data outgrows it and is otherwise
        // overwritten from offset 0, while bytes past the new data are left as they were and are
        // not drawn.
        if (neededBytes > this.bufferBytes) {
            GL30.glBufferData(GL30.GL_ARRAY_BUFFER, neededBytes, GL30.GL_STREAM_DRAW);
            this.bufferBytes = neededBytes;
        }
        // The VAO stays bound on return; the callers draw and then unbind it.
        GL30.glBufferSubData(GL30.GL_ARRAY_BUFFER, 0L, this.vertexData);
    }

    /**
     * New capacity is max(needed, max(1024, double the old capacity)). A first call for 100 floats
     * allocates 1024, and growing from 1024 to fit 1500 allocates 2048. Memory comes from
     * memAllocFloat, so the previous block must be released with memFree.
     */
    private void ensureCapacity(int floatsNeeded) {
        if (this.vertexData != null && this.bufferCapacity >= floatsNeeded) {
            return;
        }
        if (this.vertexData != null) {
            MemoryUtil.memFree(this.vertexData);
        }
        this.bufferCapacity = Math.max(floatsNeeded, Math.max(1024, this.bufferCapacity << 1));
        this.vertexData = MemoryUtil.memAllocFloat(this.bufferCapacity);
    }

    /**
     * Releases GL resources.
     */
    private void dispose() {
        // Each handle is zeroed after deletion, so calling dispose twice does nothing more.
        // Clearing ready turns render into a no-op until initialize runs again.
        if (this.vao != 0) {
            GL30.glDeleteVertexArrays(this.vao);
            this.vao = 0;
        }
        if (this.vbo != 0) {
            GL30.glDeleteBuffers(this.vbo);
            this.vbo = 0;
        }
        if (this.vertexData != null) {
            MemoryUtil.memFree(this.vertexData);
            this.vertexData = null;
        }
        this.bufferCapacity = 0;
        this.bufferBytes = 0;
        if (this.program != 0) {
            GL30.glDeleteProgram(this.program);
            this.program = 0;
        }
        this.ready = false;
    }

    /**
     * Uploads a JOML matrix to a GLSL uniform.
     */
    private void uploadMatrix(int location, Matrix4f matrix) {
        // JOML's get writes 16 floats without moving the buffer position, so the position is set
        // to 16 by hand; flip then gives the 0 to 16 range that is uploaded.
        this.matrixBuffer.clear();
        matrix.get(this.matrixBuffer);
        this.matrixBuffer.position(16);
        this.matrixBuffer.flip();
        GL30.glUniformMatrix4fv(location, false, this.matrixBuffer);
    }

    /**
     * Compiles and links a minimal OpenGL shader program.
     */
    public static int compileProgram(String vertexSource, String fragmentSource) {
        // On failure, logs the GL info log to stderr, deletes the shaders created so far and
        // returns 0, which callers treat as failure.
        int vertexShader = GL30.glCreateShader(GL30.GL_VERTEX_SHADER);
        GL30.glShaderSource(vertexShader, vertexSource);
        GL30.glCompileShader(vertexShader);
        if (GL30.glGetShaderi(vertexShader, GL30.GL_COMPILE_STATUS) == 0) {
            System.err.println("[PhysicsDebugRenderer] Vertex shader error: " + GL30.glGetShaderInfoLog(vertexShader));
            GL30.glDeleteShader(vertexShader);
            return 0;
        }
        int fragmentShader = GL30.glCreateShader(GL30.GL_FRAGMENT_SHADER);
        GL30.glShaderSource(fragmentShader, fragmentSource);
        GL30.glCompileShader(fragmentShader);
        if (GL30.glGetShaderi(fragmentShader, GL30.GL_COMPILE_STATUS) == 0) {
            System.err.println("[PhysicsDebugRenderer] Fragment shader error: " + GL30.glGetShaderInfoLog(fragmentShader));
            GL30.glDeleteShader(vertexShader);
            GL30.glDeleteShader(fragmentShader);
            return 0;
        }
        int linkedProgram = GL30.glCreateProgram();
        GL30.glAttachShader(linkedProgram, vertexShader);
        GL30.glAttachShader(linkedProgram, fragmentShader);
        GL30.glLinkProgram(linkedProgram);
        // Shaders can be deleted once attached: GL keeps them alive until the program is deleted,
        // so linking and later use are unaffected.
        GL30.glDeleteShader(vertexShader);
        GL30.glDeleteShader(fragmentShader);
        // On link failure the program is deleted, which also frees the shaders flagged for
        // deletion above.
        if (GL30.glGetProgrami(linkedProgram, GL30.GL_LINK_STATUS) == 0) {
            System.err.println("[PhysicsDebugRenderer] Link error: " + GL30.glGetProgramInfoLog(linkedProgram));
            GL30.glDeleteProgram(linkedProgram);
            return 0;
        }
        return linkedProgram;
    }
}
