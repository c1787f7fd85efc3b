/*
 * Draws a ground grid and one skinned model with OpenGL, reading vertex, index, material and
 * texture data from a native model pointer through DataFlowBridge. init builds both shader
 * programs, the grid buffers and the mesh VAO/VBO/EBO, then probes compute skinning; it and every
 * other method need a current GL context, and shutdown deletes what init made. Each renderModel
 * call compares the handle's pmx pointer with the last one seen. On a change it reloads textures,
 * picks the skinning output or the CPU-packed VBO as the attribute source, and clears the upload
 * flags so indices and materials are read again once. Every frame then refreshes vertices and
 * issues one indexed draw per material over consecutive ranges of the shared index buffer.
 */
package com.zalbetro.ngengine.render;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.nodes.model.ModelHandle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL30.*;

public class SimpleRenderer {

    /**
     * Floats per vertex: position (3), normal (3), UV (2), matching the attribute offsets in
     * bindMeshArrayBuffer; 1000 vertices pack into 8000 floats, or 32000 bytes.
     */
    private static final int PACKED_STRIDE_FLOATS = 8;

    private int gridVao;
    private int gridVbo;
    private int gridShader;
    private int uGridView;
    private int uGridProj;
    private int gridVertexCount;

    private int meshVao;
    private int meshVbo;
    private int meshEbo;
    private int meshShader;

    private int uMeshModelLoc;
    private int uMeshViewLoc;
    private int uMeshProjLoc;
    private int uMeshEyeLoc;
    private int uMeshDiffuseLoc;
    private int uMeshAmbientLoc;
    private int uMeshTintLoc;
    private int uMeshHasTextureLoc;
    private int uMeshTextureLoc;

    // GPU compute skinning
    private final GpuSkinning gpuSkinning = new GpuSkinning();
    /**
     * True while the mesh VAO reads attributes from the skinning output buffer instead of meshVbo;
     * set in onModelChanged and cleared when a new model fails its static upload.
     */
    private boolean gpuSkinningActive = false;

    /**
     * Reused direct buffer for the CPU path; its capacity, counted in floats, only grows, so a
     * smaller model reuses the larger allocation.
     */
    private ByteBuffer packedVertexBytes;
    private int packedVertexCapacityFloats;
    private ByteBuffer packedIndexBytes;
    private int packedIndexCapacityInts;

    /**
     * These flags plus uploadPmxPtr record which model's indices and material tables are current;
     * zeroing uploadPmxPtr forces ensureIndexAndMaterialUploads to read both again.
     */
    private boolean indicesUploaded;
    private boolean materialsUploaded;
    private long uploadPmxPtr;
    private int[] materialIndexCounts;
    /**
     * Seven floats per material: diffuse RGBA at 0..3, then ambient RGB at 4..6, as read in the
     * draw loop.
     */
    private float[][] materialColors;
    private int[] materialTextureIndices;
    /**
     * Indexed by the model's texture slot; a 0 entry means the slot had no path or failed to load
     * and is drawn untextured.
     */
    private int[] textureHandles = new int[0];
    private Path currentModelDir;
    /**
     * Starts at 0, so the first valid handle always counts as a model change in renderModel.
     */
    private long currentTexturePmxPtr;

    /**
     * Scratch buffers reused every frame; renderGrid borrows the view and projection ones, which
     * is harmless because uploadMatrix clears them first.
     */
    private final FloatBuffer meshModelBuf = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer meshViewBuf = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer meshProjBuf = BufferUtils.createFloatBuffer(16);

    private final Matrix4f modelMat = new Matrix4f();

    // ===================== Lifecycle =====================

    public boolean init() {
        // Shaders are compiled first so a compile or link failure returns false before any grid or
        // mesh buffers are generated.
        if (!createGridShader()) {
            return false;
        }
        if (!createMeshShader()) {
            return false;
        }
        createGrid();
        createMeshBuffers();

        // A failed compute-skinning probe is not fatal: renderModel then packs skinned vertices on
        // the CPU each frame.
        if (gpuSkinning.init()) {
            System.out.println("[SimpleRenderer] GPU compute skinning available");
        }else {
            System.out.println("[SimpleRenderer] GPU compute skinning not available, using CPU fallback");
        }

        return true;
    }

    public boolean isGpuSkinningActive() {
        return gpuSkinningActive;
    }

    /**
     * @brief GPU 蒙皮计算耗时（微秒）
     */
    public float getGpuSkinningUs() {
        // Reports 0 whenever the CPU path is in use, so callers need not check the mode first.
        return gpuSkinningActive ? gpuSkinning.getLastGpuUs() : 0.0f;
    }

    // ===================== Rendering =====================

    public void renderGrid(Matrix4f view, Matrix4f proj) {
        // A zero program means init was not run or failed, so nothing is drawn.
        if (gridShader == 0) return;

        glUseProgram(gridShader);

        uploadMatrix(uGridView, view, meshViewBuf);
        uploadMatrix(uGridProj, proj, meshProjBuf);

        glBindVertexArray(gridVao);
        glDrawArrays(GL_LINES, 0, gridVertexCount);
        glBindVertexArray(0);

        glUseProgram(0);
    }

    public void renderModel(ModelHandle handle, Matrix4f view, Matrix4f proj, float[] eye, float worldScale) {
        if (handle == null || !handle.isValid()) return;
        if (meshShader == 0 || meshVao == 0) return;

        long pmxPtr = handle.getPmxPtr();
        int vertexCount = handle.getVertexCount();
        int indexCount = handle.getIndexCount();
        int materialCount = handle.getMaterialCount();

        // An empty model, or one with no materials, has nothing to draw, and the buffers below
        // would be sized zero.
        if (vertexCount <= 0 || indexCount <= 0 || materialCount <= 0) return;

        if (currentTexturePmxPtr != pmxPtr) {
            onModelChanged(handle);
        }

        if (gpuSkinningActive) {
            // Ensure gpuSkinning is still valid for this model (handle switch case)
            if (gpuSkinning.getPmxPtr() != pmxPtr) {
                // Model changed, check if GPU skinning supports the new model
                if (!tryUploadGpuSkinning(handle)) {
                    // New model doesn't support GPU, fallback to CPU path
                    gpuSkinningActive = false;
                    // The VAO still points at the skinning output, so the attribute source must go
                    // back to meshVbo before CPU data is uploaded into it.
                    bindMeshArrayBuffer(meshVbo);
                }
            }
            if (gpuSkinningActive) {
                // A failed dispatch skips the whole frame; on success the vertex count comes from
                // the skinning output.
                if (!gpuSkinning.dispatch(handle)) return;
                vertexCount = gpuSkinning.getVertexCount();
            }
        }

        if (!gpuSkinningActive) {
            // For example 5000 vertices need 40000 floats, so a 160000-byte buffer.
            int vertexFloatCount = vertexCount * PACKED_STRIDE_FLOATS;
            if (packedVertexBytes == null || packedVertexCapacityFloats < vertexFloatCount) {
                packedVertexBytes = ByteBuffer.allocateDirect(vertexFloatCount * 4).order(ByteOrder.nativeOrder());
                packedVertexCapacityFloats = vertexFloatCount;
            }
            // The native copy writes interleaved 8-float vertices; position and limit are then set
            // so glBufferData sends exactly vertexFloatCount * 4 bytes from the start, even when
            // the buffer is larger.
            DataFlowBridge.dfCopyInterleavedVertsToBuffer(pmxPtr, handle.getVertsPtr(), packedVertexBytes, vertexCount);
            packedVertexBytes.position(0);
            packedVertexBytes.limit(vertexFloatCount * 4);
            glBindVertexArray(meshVao);
            glBindBuffer(GL_ARRAY_BUFFER, meshVbo);
            glBufferData(GL_ARRAY_BUFFER, packedVertexBytes, GL_DYNAMIC_DRAW);
            glBindVertexArray(0);
        }

        // The current helper always returns true; a false would skip drawing this frame.
        if (!ensureIndexAndMaterialUploads(handle)) return;

        glUseProgram(meshShader);
        // The sampler reads unit 0, the unit that textured materials bind to in the loop below.
        glUniform1i(uMeshTextureLoc, 0);

        // The model matrix is a uniform scale only; the vertex shader transforms normals with
        // mat3(uModel), and the fragment shader renormalizes them.
        modelMat.identity().scale(worldScale);
        meshModelBuf.clear();
        modelMat.get(meshModelBuf);
        // JOML's get(FloatBuffer) writes 16 floats without moving the position, so it is moved to
        // 16 and flipped to give position 0, limit 16.
        meshModelBuf.position(16);
        meshModelBuf.flip();
        glUniformMatrix4fv(uMeshModelLoc, false, meshModelBuf);

        meshViewBuf.clear();
        view.get(meshViewBuf);
        meshViewBuf.position(16);
        meshViewBuf.flip();
        glUniformMatrix4fv(uMeshViewLoc, false, meshViewBuf);

        meshProjBuf.clear();
        proj.get(meshProjBuf);
        meshProjBuf.position(16);
        meshProjBuf.flip();
        glUniformMatrix4fv(uMeshProjLoc, false, meshProjBuf);

        glUniform3f(uMeshEyeLoc, eye[0], eye[1], eye[2]);
        glUniform4f(uMeshTintLoc, 1.0f, 1.0f, 1.0f, 1.0f);

        glBindVertexArray(meshVao);
        // Alpha blending is enabled only for the material loop and disabled afterwards, so
        // renderGrid is unaffected.
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // Materials use consecutive index ranges; with counts 300, 0, 150 the draws start at byte
        // 0 and byte 1200, and the empty material is skipped.
        int indexOffset = 0;
        for (int m = 0; m < materialCount; m++) {
            int drawCount = materialIndexCounts[m];
            if (drawCount <= 0) continue;

            float[] colors = materialColors[m];
            glUniform4f(uMeshDiffuseLoc, colors[0], colors[1], colors[2], colors[3]);
            glUniform3f(uMeshAmbientLoc, colors[4], colors[5], colors[6]);

            int textureIndex = materialTextureIndices[m];
            // A negative, out-of-range or unloaded slot draws with diffuse colour only, because
            // uHasTexture is 0.
            if (textureIndex >= 0 && textureIndex < textureHandles.length && textureHandles[textureIndex] != 0) {
                glActiveTexture(GL_TEXTURE0);
                glBindTexture(GL_TEXTURE_2D, textureHandles[textureIndex]);
                glUniform1i(uMeshHasTextureLoc, 1);
            } else {
                glBindTexture(GL_TEXTURE_2D, 0);
                glUniform1i(uMeshHasTextureLoc, 0);
            }

            glDrawElements(GL_TRIANGLES, drawCount, GL_UNSIGNED_INT, (long) indexOffset * (long) Integer.BYTES);
            indexOffset += drawCount;
        }

        glDisable(GL_BLEND);
        glBindVertexArray(0);
        glUseProgram(0);
    }

    // ===================== Cleanup =====================

    public void shutdown() {
        // Each GL name is deleted only if it was created; skinning resources and textures are
        // released first.
        gpuSkinning.destroy();
        releaseTextures();
        if (gridVao != 0) glDeleteVertexArrays(gridVao);
        if (gridVbo != 0) glDeleteBuffers(gridVbo);
        if (gridShader != 0) glDeleteProgram(gridShader);
        if (meshVao != 0) glDeleteVertexArrays(meshVao);
        if (meshVbo != 0) glDeleteBuffers(meshVbo);
        if (meshEbo != 0) glDeleteBuffers(meshEbo);
        if (meshShader != 0) glDeleteProgram(meshShader);
    }

    // ===================== Internal: GPU Skinning =====================

    private boolean tryUploadGpuSkinning(ModelHandle handle) {
        // On success the VAO's attributes read the skinning output VBO with the same 32-byte
        // layout, and the upload state is reset so indices and materials are read again for this
        // model.
        if (gpuSkinning.uploadStaticData(handle)) {
            bindMeshArrayBuffer(gpuSkinning.getOutputVbo());
            // Reset index/material upload state
            indicesUploaded = false;
            materialsUploaded = false;
            uploadPmxPtr = 0;
            return true;
        }
        return false;
    }

    // ===================== Internal: Model Change =====================

    private void onModelChanged(ModelHandle handle) {
        // Textures resolve against the parent directory of the absolute, normalized model path; a
        // null model path leaves no directory and no textures.
        currentTexturePmxPtr = handle.getPmxPtr();
        currentModelDir = handle.getModelPath() != null
                ? Paths.get(handle.getModelPath()).toAbsolutePath().normalize().getParent()
                : null;
        loadTexturesForModel(handle);

        // Try to set up GPU skinning for the new model
        gpuSkinningActive = false;
        if (gpuSkinning.isAvailable() && tryUploadGpuSkinning(handle)) {
            gpuSkinningActive = true;
        } else {
            // Bind our standard mesh buffer
            bindMeshArrayBuffer(meshVbo);
        }

        // Forces the next ensureIndexAndMaterialUploads call to rebuild the element buffer and
        // material tables for the new model.
        indicesUploaded = false;
        materialsUploaded = false;
        uploadPmxPtr = 0;
    }

    /**
     * Layout for whichever VBO is passed: location 0 position at byte 0, location 1 normal at byte
     * 12, location 2 UV at byte 24, stride 32.
     */
    private void bindMeshArrayBuffer(int vbo) {
        glBindVertexArray(meshVao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        int strideBytes = PACKED_STRIDE_FLOATS * Float.BYTES;
        glVertexAttribPointer(0, 3, GL_FLOAT, false, strideBytes, 0L);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 3, GL_FLOAT, false, strideBytes, 3L * Float.BYTES);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(2, 2, GL_FLOAT, false, strideBytes, 6L * Float.BYTES);
        glEnableVertexAttribArray(2);
        glBindVertexArray(0);
    }

    private boolean ensureIndexAndMaterialUploads(ModelHandle handle) {
        long pmxPtr = handle.getPmxPtr();
        int indexCount = handle.getIndexCount();
        int materialCount = handle.getMaterialCount();
        // A pmx pointer different from the last upload means another model's data, so both parts
        // are redone.
        boolean needReupload = uploadPmxPtr != pmxPtr;

        if (needReupload || !indicesUploaded) {
            // The index buffer also grows only; 30000 indices need 120000 bytes.
            if (packedIndexBytes == null || packedIndexCapacityInts < indexCount) {
                packedIndexBytes = ByteBuffer.allocateDirect(indexCount * Integer.BYTES).order(ByteOrder.nativeOrder());
                packedIndexCapacityInts = indexCount;
            }
            DataFlowBridge.dfCopyIndicesToBuffer(pmxPtr, packedIndexBytes, indexCount);
            packedIndexBytes.position(0);
            packedIndexBytes.limit(indexCount * Integer.BYTES);
            // The element-array binding is VAO state, so meshVao is bound first so that meshEbo
            // stays attached to it.
            glBindVertexArray(meshVao);
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, meshEbo);
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, packedIndexBytes, GL_DYNAMIC_DRAW);
            glBindVertexArray(0);
            indicesUploaded = true;
        }

        if (needReupload || !materialsUploaded) {
            // Tables are rebuilt fresh; a material whose native draw info is null or shorter than
            // three keeps count 0 and is skipped when drawing, and short colour data leaves seven
            // zeros.
            materialIndexCounts = new int[materialCount];
            materialColors = new float[materialCount][7];
            materialTextureIndices = new int[materialCount];
            for (int i = 0; i < materialCount; i++) {
                int[] drawInfo = DataFlowBridge.dfPmxGetMaterialDrawInfo(pmxPtr, i);
                float[] colors = DataFlowBridge.dfPmxGetMaterialColors(pmxPtr, i);
                if (drawInfo != null && drawInfo.length >= 3) {
                    // drawInfo[1] is the material's index count and drawInfo[2] its texture slot;
                    // drawInfo[0] is not read here.
                    materialIndexCounts[i] = drawInfo[1];
                    materialTextureIndices[i] = drawInfo[2];
                }
                if (colors != null && colors.length >= 7) {
                    materialColors[i] = colors;
                }
            }
            materialsUploaded = true;
        }

        // Recorded on every call, so later frames with the same model skip both uploads.
        uploadPmxPtr = pmxPtr;
        return true;
    }

    // ===================== Internal: Textures =====================

    private void loadTexturesForModel(ModelHandle handle) {
        // The previous model's textures are deleted first, even when the new model has none to
        // load.
        releaseTextures();
        if (!handle.isValid() || currentModelDir == null) return;

        int count = handle.getTextureCount();
        if (count <= 0) return;

        textureHandles = new int[count];
        long pmx = handle.getPmxPtr();
        for (int i = 0; i < count; i++) {
            String rel = DataFlowBridge.dfPmxGetTexturePath(pmx, i);
            if (rel == null || rel.isBlank()) continue;
            // Each relative texture path is resolved against the model directory and normalized;
            // blank or null paths keep handle 0.
            Path texPath = currentModelDir.resolve(rel).normalize();
            textureHandles[i] = loadTexture(texPath.toFile());
        }
    }

    private int loadTexture(File file) {
        try {
            BufferedImage image = ImageIO.read(file);
            // ImageIO.read returns null when no reader handles the file, which leaves the slot
            // untextured.
            if (image == null) return 0;

            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getRGB(0, 0, w, h, pixels, 0, w);

            ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
            // Rows are walked bottom-up so the first row sent is the image's bottom row, matching
            // OpenGL's bottom-left texture origin; each ARGB int becomes R, G, B, A bytes, so
            // 0x80FF0000 gives FF 00 00 80.
            for (int y = h - 1; y >= 0; y--) {
                for (int x = 0; x < w; x++) {
                    int argb = pixels[y * w + x];
                    rgba.put((byte) ((argb >> 16) & 0xFF));
                    rgba.put((byte) ((argb >> 8) & 0xFF));
                    rgba.put((byte) (argb & 0xFF));
                    rgba.put((byte) ((argb >> 24) & 0xFF));
                }
            }
            rgba.flip();

            int tex = glGenTextures();
            glBindTexture(GL_TEXTURE_2D, tex);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, rgba);
            // Mipmaps are generated before the trilinear minification filter is set, because that
            // filter samples them.
            glGenerateMipmap(GL_TEXTURE_2D);

            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
            glBindTexture(GL_TEXTURE_2D, 0);
            return tex;
        } catch (IOException e) {
            return 0;
        }
    }

    private void releaseTextures() {
        // The array is replaced with an empty one so stale handles are never bound after deletion.
        if (textureHandles.length == 0) return;
        for (int tex : textureHandles) {
            if (tex != 0) glDeleteTextures(tex);
        }
        textureHandles = new int[0];
    }

    private void uploadMatrix(int loc, Matrix4f mat, FloatBuffer buf) {
        // Same position handling as in renderModel: JOML leaves the position unchanged, so it is
        // moved to 16 and flipped.
        buf.clear();
        mat.get(buf);
        buf.position(16);
        buf.flip();
        glUniformMatrix4fv(loc, false, buf);
    }

    // ===================== Internal: Shader / Buffer Creation =====================

    private boolean createGridShader() {
        String vs = "#version 330 core\n" +
                "layout(location = 0) in vec3 aPos;\n" +
                "uniform mat4 uView;\n" +
                "uniform mat4 uProj;\n" +
                "void main() { gl_Position = uProj * uView * vec4(aPos, 1.0); }\n";
        String fs = "#version 330 core\n" +
                "out vec4 FragColor;\n" +
                "void main() { FragColor = vec4(0.3, 0.3, 0.3, 1.0); }\n";
        // buildShader returns 0 on any compile or link failure, which init turns into false.
        gridShader = buildShader(vs, fs);
        if (gridShader == 0) return false;
        uGridView = glGetUniformLocation(gridShader, "uView");
        uGridProj = glGetUniformLocation(gridShader, "uProj");
        return true;
    }

    private boolean createMeshShader() {
        String vs = "#version 330 core\n" +
                "layout(location = 0) in vec3 aPos;\n" +
                "layout(location = 1) in vec3 aNormal;\n" +
                "layout(location = 2) in vec2 aUv;\n" +
                "uniform mat4 uModel;\n" +
                "uniform mat4 uView;\n" +
                "uniform mat4 uProj;\n" +
                "out vec3 vNormal;\n" +
                "out vec2 vUv;\n" +
                "out vec3 vPos;\n" +
                "void main() {\n" +
                "    vec4 worldPos = uModel * vec4(aPos, 1.0);\n" +
                "    gl_Position = uProj * uView * worldPos;\n" +
                "    vPos = worldPos.xyz;\n" +
                "    vNormal = mat3(uModel) * aNormal;\n" +
                "    vUv = aUv;\n" +
                "}\n";
        // Lighting uses a fixed direction with Blinn-Phong specular (exponent 24, weight 0.25);
        // fragments with alpha below 0.01 are discarded, and uTint scales the final colour.
        String fs = "#version 330 core\n" +
                "in vec3 vNormal;\n" +
                "in vec2 vUv;\n" +
                "in vec3 vPos;\n" +
                "uniform vec3 uEye;\n" +
                "uniform vec4 uDiffuse;\n" +
                "uniform vec3 uAmbient;\n" +
                "uniform vec4 uTint;\n" +
                "uniform sampler2D uTexture;\n" +
                "uniform int uHasTexture;\n" +
                "out vec4 FragColor;\n" +
                "void main() {\n" +
                "    vec3 N = normalize(vNormal);\n" +
                "    vec3 L = normalize(vec3(0.4, 1.0, 0.2));\n" +
                "    float ndotl = max(dot(N, L), 0.0);\n" +
                "    vec3 V = normalize(uEye - vPos);\n" +
                "    vec3 H = normalize(L + V);\n" +
                "    float spec = pow(max(dot(N, H), 0.0), 24.0) * 0.25;\n" +
                "    vec4 tex = vec4(1.0);\n" +
                "    if (uHasTexture != 0) {\n" +
                "        tex = texture(uTexture, vUv);\n" +
                "    }\n" +
                "    vec4 mat = vec4(uDiffuse.rgb * tex.rgb, uDiffuse.a * tex.a);\n" +
                "    if (mat.a < 0.01) discard;\n" +
                "    vec3 base = mat.rgb;\n" +
                "    vec3 color = uAmbient * base + base * ndotl + vec3(spec);\n" +
                "    FragColor = vec4(color, mat.a) * uTint;\n" +
                "}\n";
        meshShader = buildShader(vs, fs);
        if (meshShader == 0) return false;
        uMeshModelLoc = glGetUniformLocation(meshShader, "uModel");
        uMeshViewLoc = glGetUniformLocation(meshShader, "uView");
        uMeshProjLoc = glGetUniformLocation(meshShader, "uProj");
        uMeshEyeLoc = glGetUniformLocation(meshShader, "uEye");
        uMeshDiffuseLoc = glGetUniformLocation(meshShader, "uDiffuse");
        uMeshAmbientLoc = glGetUniformLocation(meshShader, "uAmbient");
        uMeshTintLoc = glGetUniformLocation(meshShader, "uTint");
        uMeshHasTextureLoc = glGetUniformLocation(meshShader, "uHasTexture");
        uMeshTextureLoc = glGetUniformLocation(meshShader, "uTexture");
        return true;
    }

    /**
     * Compiles both stages, links them, and returns the program, or 0 after printing the log to
     * stderr on any failure.
     */
    private int buildShader(String vertSrc, String fragSrc) {
        int vs = glCreateShader(GL_VERTEX_SHADER);
        glShaderSource(vs, vertSrc);
        glCompileShader(vs);
        if (glGetShaderi(vs, GL_COMPILE_STATUS) == 0) {
            System.err.println("Vertex shader error: " + glGetShaderInfoLog(vs));
            glDeleteShader(vs);
            return 0;
        }

        int fs = glCreateShader(GL_FRAGMENT_SHADER);
        glShaderSource(fs, fragSrc);
        glCompileShader(fs);
        if (glGetShaderi(fs, GL_COMPILE_STATUS) == 0) {
            System.err.println("Fragment shader error: " + glGetShaderInfoLog(fs));
            glDeleteShader(vs);
            glDeleteShader(fs);
            return 0;
        }

        int prog = glCreateProgram();
        glAttachShader(prog, vs);
        glAttachShader(prog, fs);
        glLinkProgram(prog);
        // Deleting after linking only flags the stages; they are freed when the program is
        // deleted.
        glDeleteShader(vs);
        glDeleteShader(fs);

        if (glGetProgrami(prog, GL_LINK_STATUS) == 0) {
            System.err.println("Shader link error: " + glGetProgramInfoLog(prog));
            glDeleteProgram(prog);
            return 0;
        }
        return prog;
    }

    private void createGrid() {
        // With size 20 and spacing 1 there are 41 lines along each axis, 82 lines in all, so 164
        // vertices covering -20..20 on X and Z at Y = 0.
        int gridSize = 20;
        float spacing = 1.0f;
        int lineCount = ((gridSize * 2) + 1) * 2;
        gridVertexCount = lineCount * 2;

        FloatBuffer verts = BufferUtils.createFloatBuffer(gridVertexCount * 3);
        float start = -gridSize * spacing;
        float end = gridSize * spacing;

        for (int z = -gridSize; z <= gridSize; z++) {
            float zp = z * spacing;
            verts.put(start).put(0.0f).put(zp);
            verts.put(end).put(0.0f).put(zp);
        }
        for (int x = -gridSize; x <= gridSize; x++) {
            float xp = x * spacing;
            verts.put(xp).put(0.0f).put(start);
            verts.put(xp).put(0.0f).put(end);
        }
        verts.flip();

        gridVao = glGenVertexArrays();
        gridVbo = glGenBuffers();

        glBindVertexArray(gridVao);
        glBindBuffer(GL_ARRAY_BUFFER, gridVbo);
        glBufferData(GL_ARRAY_BUFFER, verts, GL_STATIC_DRAW);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 3 * Float.BYTES, 0L);
        glEnableVertexAttribArray(0);
        glBindVertexArray(0);
    }

    /**
     * Both buffers get zero-size storage here; real data arrives on the first renderModel call,
     * and bindMeshArrayBuffer fixes the attribute layout and leaves the EBO recorded in the VAO.
     */
    private void createMeshBuffers() {
        meshVao = glGenVertexArrays();
        meshVbo = glGenBuffers();
        meshEbo = glGenBuffers();

        glBindVertexArray(meshVao);
        glBindBuffer(GL_ARRAY_BUFFER, meshVbo);
        glBufferData(GL_ARRAY_BUFFER, 0L, GL_DYNAMIC_DRAW);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, meshEbo);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, 0L, GL_DYNAMIC_DRAW);

        bindMeshArrayBuffer(meshVbo);
    }
}
