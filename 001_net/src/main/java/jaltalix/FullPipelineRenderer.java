/*
 * Draws a skinned model and its attachments through the shader pack's entity programs, wrapping
 * its own VAO draws in the pack's program state. render checks that the cutout program, its id and
 * the uniform-block offsets exist, then captures GL state. It runs renderPass with the cutout
 * program, the translucent program, or both, as the material mix requires, and then restores the
 * captured state. Each renderPass sets depth, culling and blending, fills the optional CSM
 * uniforms, and draws the main model and every pass attachment through drawModelPrimitives and
 * drawPrimitive. It may add inverted-hull outlines, then zeroes the CSM uniforms and clears the
 * program state.
 */
package jaltalix;

import java.nio.FloatBuffer;

import net.norterio.jaltalix.client.runtime.CsmRainRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmRenderDebugRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmRenderSurfaceRuntimeState;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_765;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * The inherited mesh is the main model drawn first. It also supplies the attachment list,
 * projection, target framebuffer and the per-frame values written to CSM uniforms, and comparisons
 * of the form model == mesh single out the main model.
 */
public class FullPipelineRenderer extends ShaderPass<ShadowRenderState> {
    protected final ShaderApi shaderApi;
    private static int SPARE_UNIT_A = 18;
    private static int SPARE_UNIT_B = 19;
    private static int SPARE_UNIT_C = 20;
    /**
     * Uploads each model's model-view and projection matrices, and its currentUniformBuffer
     * receives each material's color modulator; the offsets and binding points it writes to are
     * static state set by UniformBufferManager.initProgram.
     */
    private final UniformBufferManager uniformBuffers;

    public FullPipelineRenderer(SkinMeshRenderer mesh, UniformBufferManager uniformBuffers, ShaderApi shaderApi) {
        super(mesh);
        this.shaderApi = shaderApi;
        this.uniformBuffers = uniformBuffers;
    }

    /**
     * Render through the shader pack's full pipeline using our own VAO draws.
     */
    @Override
    public final boolean render(class_4587 ms, Quaternionf poseRotation, int packedLight, float frameTime) {
        // Every early return below happens before GL state is captured, so returning false leaves
        // GL untouched. The cutout program is required, while the translucent one may be null.
        Object cutoutProgram;
        if ((cutoutProgram = shaderApi.getProgram(ShaderApi.EntityRenderType.ENTITY_CUTOUT)) == null) {
            return false;
        }
        Object translucentProgram = shaderApi.getProgram(ShaderApi.EntityRenderType.ENTITY_TRANSLUCENT);
        if (!shaderApi.hasProgramStateHooks()) {
            return false;
        }

        Integer cutoutProg;
        // A null or non-positive id means there is no program on which uniform locations can be
        // looked up.
        if ((cutoutProg = shaderApi.getProgramId(ShaderApi.EntityRenderType.ENTITY_CUTOUT)) == null || cutoutProg <= 0) {
            return false;
        }

        // initProgram loads the uniform-block layout of the cutout program; without the dynamic
        // transforms binding and the model-view offset, uploadMatrices would have nowhere to
        // write.
        UniformBufferManager.initProgram(cutoutProg);
        if (UniformBufferManager.getDynamicTransformsBinding() < 0 || UniformBufferManager.getModelViewMatOffset() < 0) {
            return false;
        }

        // Only the main model's materials are classified here, and attachments are filtered later
        // with the same flags. An empty material list leaves both flags false, which still runs
        // the cutout pass.
        boolean hasOpaque = false;
        boolean hasTranslucent = false;
        for (DrawCall prim : mesh.getMaterials()) {
            if (prim.isTranslucent()) {
                hasTranslucent = true;
            } else {
                hasOpaque = true;
            }
        }
        // Without a translucent program, every material goes through the cutout pass.
        // hasTranslucent becomes false, and because it is passed to renderPass as the filter flag,
        // the cutout pass then draws translucent materials too.
        if (translucentProgram == null) {
            hasOpaque = true;
            hasTranslucent = false;
        }

        // Splits packedLight into the two values that are later written, shifted left by 4, into
        // integer vertex attribute 4.
        int blockLight = class_765.method_24186(packedLight);
        int skyLight = class_765.method_24187(packedLight);

        // Captured before any GL change, so state.restore at the end puts back the saved state,
        // which includes the previous framebuffer and the cull settings logged below.
        GlStateSaver state = GlStateSaver.capture();

        boolean diagMode;
        if (diagMode = DebugFlags.isEnabled("render_planb")) {
            // glGetError returns one queued flag per call, so the queue is drained until it
            // reports none; the single check after both passes then reflects only errors raised
            // while drawing here.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            }
            System.out
                    .printf("[JaltaLix] Full v2 DIAG: cutoutProg=%d hasOpaque=%s hasTranslucent=%s prevFbo=%d%n", cutoutProg,
                            hasOpaque, hasTranslucent, state.prevFbo);
        }

        // Copied so that onPrepareMatrices and the later steps can change the pose without
        // altering the caller's matrix stack.
        Matrix4f poseMatrix = new Matrix4f(ms.method_23760().method_23761());

        // The conjugate of a unit quaternion is its inverse rotation; as a matrix, it is
        // multiplied in front of each model matrix to form the model-view matrix.
        Quaternionf invCameraRotation = new Quaternionf(poseRotation).conjugate();
        Matrix4f invCameraRotationMat = new Matrix4f().rotation(invCameraRotation);

        class_310 mc = class_310.method_1551();
        Matrix4f projectionMatrix = mesh.getProjection();

        // Hook called before the pose is logged or used, so subclasses can adjust poseMatrix in
        // place; the base version does nothing.
        onPrepareMatrices(frameTime, poseMatrix);

        // When this option is set, the matrices and saved cull state are logged once per key and
        // mesh.updateMatrices is called; render calls updateMatrices nowhere else.
        if (mc.field_1690.method_31044().method_31034()) {
            DebugLog.logOnce("fp_render_space_full_pipeline",
                    () -> "[JaltaLix] FP space DIAG fullPipeline: basePoseAffine=" + DebugLog.isAffine(poseMatrix) +
                            " basePose=" + DebugLog.formatMatrix(poseMatrix) +
                            " viewRotationAffine=" + DebugLog.isAffine(invCameraRotationMat) +
                            " viewRotation=" + DebugLog.formatMatrix(invCameraRotationMat) +
                            " projectionAffine=" + DebugLog.isAffine(projectionMatrix) +
                            " projection=" + DebugLog.formatMatrix(projectionMatrix));
            DebugLog.logOnce("fp_gl_state_full_pipeline",
                    () -> "[JaltaLix] FP GL state fullPipeline: savedCullEnabled=" + state.savedCullEnabled +
                            " savedCullFace=" + DebugLog.glEnumName(state.savedCullFace) +
                            " savedFrontFace=" + DebugLog.glEnumName(state.savedFrontFace));
            mesh.updateMatrices(poseMatrix, invCameraRotationMat, projectionMatrix, frameTime,
                    mesh.getModelMatrix(), "fullPipeline");
        }

        // The cutout pass runs unless every main-model material is translucent and a translucent
        // program exists. Example: materials {opaque, translucent} pass true as the filter, so the
        // cutout pass draws only the opaque one. Materials {opaque, opaque} pass false, so the
        // cutout pass draws everything.
        if (hasOpaque || !hasTranslucent) {
            renderPass(cutoutProgram, poseMatrix, invCameraRotationMat, projectionMatrix, blockLight, skyLight,
                    hasTranslucent, true, diagMode, frameTime);
        }
        // The filter flag is always true here, so this pass draws only translucent materials.
        if (hasTranslucent && translucentProgram != null) {
            renderPass(translucentProgram, poseMatrix, invCameraRotationMat, projectionMatrix, blockLight, skyLight,
                    true, false, diagMode, frameTime);
        }

        if (diagMode) {
            int err = GL11.glGetError();
            if (err != GL11.GL_NO_ERROR) {
                System.out.printf("[JaltaLix] Full v2 GL ERROR: 0x%X%n", err);
            }
        }

        // Restore runs after both passes, even if a pass returned early because setupProgramState
        // failed.
        state.restore();
        return true;
    }

    protected void onPrepareMatrices(float frameTime, Matrix4f poseMatrix) {
    }

    /**
     * The hasOpaque parameter is the material filter flag chosen in render, not a statement that
     * opaque materials exist. isCutout selects the blend setup and the outline step, and logState
     * enables the diagnostic printouts.
     */
    private void renderPass(Object gbufferProgram, Matrix4f poseMatrix, Matrix4f invCameraRotationMat,
            Matrix4f projectionMatrix, int blockLight, int skyLight, boolean hasOpaque, boolean isCutout, boolean logState,
            float frameTime) {
        try {
            shaderApi.setupProgramState(gbufferProgram);
        } catch (Exception e) {
            // On failure, the shaders are reset and the pass returns without drawing and without
            // calling clearProgramState.
            System.err.println("[JaltaLix] Full v2: iris$setupState failed (" + (isCutout ? "cutout" : "translucent")
                    + "): " + e);
            shaderApi.resetShaders();
            return;
        }

        int targetFbo;
        // A non-positive id keeps whatever framebuffer is bound after setupProgramState.
        if ((targetFbo = mesh.getTargetFramebuffer()) > 0) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, targetFbo);
        }

        int programId;
        int normalMatrixLoc;
        // The current program is read back after setupProgramState has bound it. initProgram is
        // called again so that the offsets used by the draws belong to the program bound in this
        // pass, rather than to the cutout program checked in render.
        UniformBufferManager.initProgram(programId = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));

        if (logState) {
            int fbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            System.out.printf("[JaltaLix] Full v2 %s pass: fbo=%d program=%d%n", isCutout ? "cutout" : "translucent",
                    fbo, programId);
            StringBuilder buffers = new StringBuilder("drawBuffers:");
            // Lists draw buffers 0 to 7 and prints only those whose value is nonzero.
            for (int i = 0; i < 8; i++) {
                int draw;
                if ((draw = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i)) != 0)
                    buffers.append(String.format(" [%d]=0x%X", i, draw));
            }
            System.out.println("[JaltaLix] Full v2: " + buffers);
        }

        // Both passes test and write depth with LEQUAL, so translucent materials also write depth.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(true);

        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glCullFace(GL11.GL_BACK);

        // Blending is switched per draw buffer, for indexes 0 to 3 only. The translucent function
        // blends color by source alpha, while the alpha channel becomes srcA + dstA·(1−srcA); for
        // example, srcA 0.5 over dstA 0.5 gives 0.75.
        if (isCutout) {
            for (int i = 0; i < 4; i++)
                GL30.glDisablei(GL11.GL_BLEND, i);
        } else {
            for (int i = 0; i < 4; i++)
                GL30.glEnablei(GL11.GL_BLEND, i);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
        }

        // The first name that resolves is used; -1 means no normal matrix is uploaded.
        normalMatrixLoc = UniformBufferManager.findUniformLocation(programId, "iris_NormalMat", "NormalMat", "normalMatrix");

        // With no sampler object on unit 0, the textures bound there use their own filtering and
        // wrap parameters.
        GL33.glBindSampler(0, 0);

        CsmUniforms.loadUniformLocations(programId);
        // CSM handling is enabled only when the program declares the mode uniform, and each other
        // CSM uniform is set only when its own location is non-negative.
        boolean csmActive = CsmUniforms.getModeLocation() >= 0;
        if (csmActive) {
            // Mode 1 is used for material draws and 3 for the outline shells below; 0 is written
            // back after all draws.
            GL20.glUniform1i(CsmUniforms.getModeLocation(), 1);

            // Sampler uniforms receive texture unit numbers. Toon 15 and spa 14 are bound per
            // material in drawPrimitive, while units 10, 11 and 17 to 20 are not bound in this
            // class.
            if (CsmUniforms.getToonTexLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getToonTexLocation(), 15);
            if (CsmUniforms.getSpaTexLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getSpaTexLocation(), 14);

            if (CsmUniforms.getNormalMapLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getNormalMapLocation(), 10);
            if (CsmUniforms.getOrmMapLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getOrmMapLocation(), 11);

            // Rain sampler units
            if (CsmUniforms.getRainTexLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getRainTexLocation(), 17);
            if (CsmUniforms.getRainStateTexLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getRainStateTexLocation(), 18);
            if (CsmUniforms.getRainSplashBufferLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getRainSplashBufferLocation(), 19);
            if (CsmUniforms.getRainRivuletBufferLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getRainRivuletBufferLocation(), 20);

            if (CsmUniforms.getDustLevelLocation() >= 0)
                GL20.glUniform1f(CsmUniforms.getDustLevelLocation(), CsmRenderSurfaceRuntimeState.getDustLevel());
            if (CsmUniforms.getWetLevelLocation() >= 0)
                GL20.glUniform1f(CsmUniforms.getWetLevelLocation(), CsmRenderSurfaceRuntimeState.getWetLevel());

            if (CsmUniforms.getBodyRotLocation() >= 0)
                GL20.glUniform1f(CsmUniforms.getBodyRotLocation(), frameTime);

            // Unit 1 receives the texture manager's texture, and units 2 to 4 are cleared for
            // their 3D and array targets. Unit 0 is made active again so that later binds go to
            // it.
            int lmTex = mesh.getTextureManager().textureId;
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, lmTex);

            GL13.glActiveTexture(GL13.GL_TEXTURE2);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);

            GL13.glActiveTexture(GL13.GL_TEXTURE3);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);

            GL13.glActiveTexture(GL13.GL_TEXTURE4);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);

            GL13.glActiveTexture(GL13.GL_TEXTURE0);

            // These uniforms take the mesh's direction vectors, bias and counts exactly as shown,
            // and each of them is zeroed again in the reset block after drawing.
            if (CsmUniforms.getRainStateTexelSizeLocation() >= 0) {
                Vector3f rainUp = mesh.getSunDirection();
                GL20.glUniform3f(CsmUniforms.getRainStateTexelSizeLocation(), rainUp.x, rainUp.y, rainUp.z);
            }
            if (CsmUniforms.getRainStateBoundsMinLocation() >= 0) {
                Vector3f right = mesh.getMoonDirection();
                GL20.glUniform3f(CsmUniforms.getRainStateBoundsMinLocation(), right.x, right.y, right.z);
            }
            if (CsmUniforms.getRainStateBoundsSizeLocation() >= 0) {
                Vector3f forward = mesh.getUpDirection();
                GL20.glUniform3f(CsmUniforms.getRainStateBoundsSizeLocation(), forward.x, forward.y, forward.z);
            }
            if (CsmUniforms.getRainSimTimeLocation() >= 0) {
                GL20.glUniform1f(CsmUniforms.getRainSimTimeLocation(), mesh.getBias());
            }
            if (CsmUniforms.getRainSplashWriteCountLocation() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainSplashWriteCountLocation(), mesh.getSampleLevel());
            }
            if (CsmUniforms.getRainSplashCapacityLocation() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainSplashCapacityLocation(), mesh.getLodCount());
            }
            if (CsmUniforms.getRainRivuletCountLocation() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainRivuletCountLocation(), mesh.getLightLimit());
            }
        }

        if (logState) {
            System.out.printf("[JaltaLix] Full v2 %s: CSM unified %s (csmMode=%d)%n", isCutout ? "cutout" : "translucent",
                    csmActive ? "ACTIVE" : "NOT AVAILABLE", CsmUniforms.getModeLocation());
        }

        int totalDrawn = 0;

        // The main model is drawn first, with its frameTime and model matrix; each pass layer then
        // uses its attachment, its own transform and a frameTime of 0.
        totalDrawn += drawModelPrimitives(mesh, poseMatrix, invCameraRotationMat, projectionMatrix,
                normalMatrixLoc, blockLight, skyLight, hasOpaque, isCutout, csmActive, frameTime,
                mesh.getModelMatrix());

        for (AttachmentSolver.ModelLayer pass : mesh.getPassList()) {
            totalDrawn += drawModelPrimitives(pass.attachment, poseMatrix, invCameraRotationMat, projectionMatrix,
                    normalMatrixLoc, blockLight, skyLight, hasOpaque, isCutout, csmActive, 0.0F, pass.transform);
        }

        // ----------------------------------------------------------------
        // PMX Edge Shell (inverted-hull outline, mode 3)
        // ----------------------------------------------------------------
        int outlinesDrawn = 0;
        // Outlines are drawn only in the cutout pass, with CSM active and an edge-size uniform
        // present. If mesh.isHdrEnabled is false, they are skipped and a message is logged once.
        if (isCutout && csmActive && CsmUniforms.getEdgeSizeLocation() >= 0) {
            if (mesh.isHdrEnabled()) {
                GL20.glUniform1i(CsmUniforms.getModeLocation(), 3);
                // The shell step ends with culling back to GL_BACK but disabled; render's
                // state.restore later puts back the caller's cull settings.
                GL11.glEnable(GL11.GL_CULL_FACE);
                GL11.glCullFace(GL11.GL_FRONT);

                // Main model outlines
                outlinesDrawn += drawModelOutlines(mesh, poseMatrix, invCameraRotationMat,
                        projectionMatrix, normalMatrixLoc, blockLight, skyLight, frameTime, mesh.getModelMatrix());
                // Multi-pass outlines
                for (AttachmentSolver.ModelLayer pass : mesh.getPassList()) {
                    outlinesDrawn += drawModelOutlines(pass.attachment, poseMatrix, invCameraRotationMat,
                            projectionMatrix, normalMatrixLoc, blockLight, skyLight, 0.0F, pass.transform);
                }

                GL11.glCullFace(GL11.GL_BACK);
                GL11.glDisable(GL11.GL_CULL_FACE);
            } else {
                DebugLog.logOnce("fp_skip_outline_edges",
                        () -> "[JaltaLix] FP hand pass: skipping PMX edge shells to avoid inside-head artifacts");
            }
        }

        // Uniform values are stored per program object, so material values left set here would
        // carry into later draws that use this pack program. Each listed CSM uniform is therefore
        // zeroed, and units 2 to 4 are cleared again.
        if (csmActive) {
            GL20.glUniform1i(CsmUniforms.getModeLocation(), 0);
            if (CsmUniforms.getFaceModeLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getFaceModeLocation(), 0);
            if (CsmUniforms.getPupilModeLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getPupilModeLocation(), 0);
            if (CsmUniforms.getPupilTimeLocation() >= 0)
                GL20.glUniform1f(CsmUniforms.getPupilTimeLocation(), 0.0F);
            if (CsmUniforms.getDebugNormalLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getDebugNormalLocation(), 0);
            if (CsmUniforms.getDebugShadowLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getDebugShadowLocation(), 0);
            if (CsmUniforms.getRainDebugLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getRainDebugLocation(), 0);
            if (CsmUniforms.getDustLevelLocation() >= 0)
                GL20.glUniform1f(CsmUniforms.getDustLevelLocation(), 0.0F);
            if (CsmUniforms.getWetLevelLocation() >= 0)
                GL20.glUniform1f(CsmUniforms.getWetLevelLocation(), 0.0F);
            if (CsmUniforms.getRainQualityLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getRainQualityLocation(), 0);
            if (CsmUniforms.getUltraRainActiveLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getUltraRainActiveLocation(), 0);
            if (CsmUniforms.getRainStateTexelSizeLocation() >= 0) {
                GL20.glUniform3f(CsmUniforms.getRainStateTexelSizeLocation(), 0.0F, 0.0F, 0.0F);
            }
            if (CsmUniforms.getRainStateBoundsMinLocation() >= 0) {
                GL20.glUniform3f(CsmUniforms.getRainStateBoundsMinLocation(), 0.0F, 0.0F, 0.0F);
            }
            if (CsmUniforms.getRainStateBoundsSizeLocation() >= 0) {
                GL20.glUniform3f(CsmUniforms.getRainStateBoundsSizeLocation(), 0.0F, 0.0F, 0.0F);
            }
            if (CsmUniforms.getRainSimTimeLocation() >= 0) {
                GL20.glUniform1f(CsmUniforms.getRainSimTimeLocation(), 0.0F);
            }
            if (CsmUniforms.getRainSplashWriteCountLocation() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainSplashWriteCountLocation(), 0);
            }
            if (CsmUniforms.getRainSplashCapacityLocation() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainSplashCapacityLocation(), 0);
            }
            if (CsmUniforms.getRainRivuletCountLocation() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainRivuletCountLocation(), 0);
            }
            if (CsmUniforms.getPbrModeLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getPbrModeLocation(), 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE2);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE3);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE4);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }

        if (logState) {
            System.out.printf("[JaltaLix] Full v2 %s: drew %d materials + %d edges%n",
                    isCutout ? "cutout" : "translucent", totalDrawn, outlinesDrawn);
        }

        try {
            // A failure here is only logged, and the projection buffer rebind below still runs.
            shaderApi.clearProgramState(gbufferProgram);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Full v2: iris$clearState failed: " + e);
        }

        // Re-attaches the projection uniform buffer last recorded by UniformBufferManager to its
        // binding point, only when both the binding and the buffer id are valid.
        if (UniformBufferManager.getProjectionBinding() >= 0 && UniformBufferManager.getLastProjectionBufferId() > 0) {
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, UniformBufferManager.getProjectionBinding(),
                    UniformBufferManager.getLastProjectionBufferId());
        }
    }

    // ----------------------------------------------------------------
    // Inverted Hull Outline: front faces are culled so only the shell
    // around the model's edges stays visible. Each DrawCall's outline
    // color is uploaded as diffColor (alpha below 0.01 = no outline),
    // and each draw call gets an edge size scaled by the model scale.
    // ----------------------------------------------------------------
    private int drawModelOutlines(AttachmentConfig model, Matrix4f poseMatrix, Matrix4f invCameraRotationMat,
            Matrix4f projectionMatrix, int normalMatrixLoc, int blockLight, int skyLight, float frameTime, Matrix4f transform) {
        // Builds the same model-view and normal matrices as drawModelPrimitives, and returns the
        // number of outline draws issued.
        Matrix4f modelMatrix = computeModelMatrix(poseMatrix, frameTime, model.getModelScale(), transform);

        Matrix4f modelViewMat = new Matrix4f(invCameraRotationMat).mul(modelMatrix);
        Matrix3f normalMat3 = new Matrix3f(modelViewMat);
        applyFrontFace(normalMat3);

        uniformBuffers.uploadMatrices(modelViewMat, projectionMatrix, this.mesh.isModelPass());

        if (normalMatrixLoc >= 0) {
            uploadMatrix3(normalMatrixLoc, normalMat3);
        }

        // The constant values for generic attributes 1, 7, 3, 4 and 6 apply wherever the bound VAO
        // has those arrays disabled. Attribute 4 carries light shifted by 4 bits, so blockLight 15
        // and skyLight 7 give (240, 112).
        GL30.glBindVertexArray(model.getIrisVao());

        GL20.glVertexAttrib4f(1, 1.0F, 1.0F, 1.0F, 1.0F);
        GL20.glVertexAttrib4f(7, 0.0F, 0.0F, 0.0F, 0.0F);
        GL30.glVertexAttribI4i(3, 0, 10, 0, 0);
        GL30.glVertexAttribI4i(4, blockLight << 4, skyLight << 4, 0, 0);
        GL30.glVertexAttribI4i(6, 0, 0, 0, 0);

        // Rain-down direction for the outline pass
        if (CsmUniforms.getRainDownModelLocation() >= 0) {
            // The inverse of the model matrix's 3x3 part maps world down into model space, and the
            // result is normalized. Example: a uniform scale of 2 with no rotation gives (0, −0.5,
            // 0), which normalizes to (0, −1, 0).
            Matrix3f nm = new Matrix3f(modelMatrix);
            Matrix3f invNormMat = nm.invert();
            Vector3f downDir = invNormMat.transform(new Vector3f(0.0F, -1.0F, 0.0F)).normalize();
            GL20.glUniform3f(CsmUniforms.getRainDownModelLocation(), downDir.x, downDir.y, downDir.z);
        }
        if (CsmUniforms.getBodyRotLocation() >= 0) {
            GL20.glUniform1f(CsmUniforms.getBodyRotLocation(), frameTime);
        }

        int outlinesDrawn = 0;
        for (DrawCall prim : model.getMaterials()) {
            // Uses the same rule as drawPrimitive: a main-model material with texture id 0 is
            // skipped while mesh.isPackActive is true.
            boolean suppressBlankTexture = model == mesh
                    && mesh.isPackActive()
                    && prim.textureId == 0;
            // Worked edge size: edgeSize 1.0 at model scale 2 gives 1.0 × 2 × 0.025 = 0.05.
            if (!suppressBlankTexture && !isHiddenPrimitive(model, prim) && prim.visible && prim.outlineA >= 0.01f) {
                // The diffuse-color uniform is written without a location check; GL ignores
                // glUniform calls on location -1.
                GL20.glUniform4f(CsmUniforms.getDiffColorLocation(), prim.outlineR, prim.outlineG, prim.outlineB, prim.outlineA);
                GL20.glUniform1f(CsmUniforms.getEdgeSizeLocation(), prim.edgeSize * model.getModelScale() * 0.025F);
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
                // The white texture is bound on unit 0 so that the draw takes its color from the
                // uniform set above.
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, model.getWhiteTextureId());
                GL11.glDrawElements(GL11.GL_TRIANGLES, prim.indexCount, GL11.GL_UNSIGNED_INT, prim.indexOffset);
                outlinesDrawn++;
            }
        }

        return outlinesDrawn;
    }

    /**
     * Sets up one model's matrices, constant attributes and rain uniforms, then calls
     * drawPrimitive for each material that passes the hidden and opaque/translucent filters;
     * returns the number of draws actually issued.
     */
    private int drawModelPrimitives(AttachmentConfig model, Matrix4f poseMatrix, Matrix4f invCameraRotationMat,
            Matrix4f projectionMatrix, int normalMatrixLoc, int blockLight, int skyLight, boolean hasOpaque, boolean isCutout,
            boolean csmActive, float frameTime, Matrix4f transform) {
        Matrix4f modelMatrix = computeModelMatrix(poseMatrix, frameTime, model.getModelScale(), transform);

        Matrix4f modelViewMat = new Matrix4f(invCameraRotationMat).mul(modelMatrix);
        // The normal matrix is the upper-left 3x3 of model-view and is uploaded only when
        // renderPass resolved one of its names.
        Matrix3f normalMat3 = new Matrix3f(modelViewMat);

        // Logged once per key, only for the main model and when the option is on. It shows the
        // normal matrix's determinant beside the front face that applyFrontFace will pick.
        if (class_310.method_1551().field_1690.method_31044().method_31034() && model == mesh) {
            float determinant = normalMat3.determinant();
            int appliedFrontFace = getFrontFaceMode(normalMat3);
            DebugLog.logOnce("fp_winding_full_pipeline",
                    () -> "[JaltaLix] FP winding fullPipeline: determinant=" + DebugLog.formatFloat(determinant) +
                            " appliedFrontFace=" + DebugLog.glEnumName(appliedFrontFace));
        }

        // The winding is set from normalMat3 before any draw, and uploadMatrices writes the
        // model-view matrix into the uniform buffer that the program reads.
        applyFrontFace(normalMat3);

        uniformBuffers.uploadMatrices(modelViewMat, projectionMatrix, this.mesh.isModelPass());

        if (normalMatrixLoc >= 0) {
            uploadMatrix3(normalMatrixLoc, normalMat3);
        }

        GL30.glBindVertexArray(model.getIrisVao());

        GL20.glVertexAttrib4f(1, 1.0F, 1.0F, 1.0F, 1.0F);
        GL20.glVertexAttrib4f(7, 0.0F, 0.0F, 0.0F, 0.0F);
        GL30.glVertexAttribI4i(3, 0, 10, 0, 0);
        GL30.glVertexAttribI4i(4, blockLight << 4, skyLight << 4, 0, 0);
        GL30.glVertexAttribI4i(6, 0, 0, 0, 0);

        // Compute rain-down direction in model-local space
        if (csmActive && CsmUniforms.getRainDownModelLocation() >= 0) {
            Matrix3f nm = new Matrix3f(modelMatrix);
            Matrix3f invNormMat = nm.invert();
            Vector3f downDir = invNormMat.transform(new Vector3f(0.0F, -1.0F, 0.0F)).normalize();
            GL20.glUniform3f(CsmUniforms.getRainDownModelLocation(), downDir.x, downDir.y, downDir.z);
        }
        if (csmActive && CsmUniforms.getBodyRotLocation() >= 0) {
            GL20.glUniform1f(CsmUniforms.getBodyRotLocation(), frameTime);
        }

        // Rain quality uniforms; ultra quality only applies to the main model
        if (csmActive) {
            // Rain quality 1 is sent only for the main model when the requested quality is
            // "ultra"; attachments always get 0, and the ultra-active flag is written 0 for every
            // model.
            boolean ultraRain = model == mesh && "ultra".equals(CsmRainRuntimeState.getRequestedRainQuality());

            if (CsmUniforms.getRainQualityLocation() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainQualityLocation(), ultraRain ? 1 : 0);
            }
            if (CsmUniforms.getUltraRainActiveLocation() >= 0) {
                GL20.glUniform1i(CsmUniforms.getUltraRainActiveLocation(), 0);
            }
        }

        int drawn = 0;
        boolean rainModelHasTex = model.isReady();

        for (DrawCall prim : model.getMaterials()) {
            // With the filter flag set, the cutout pass skips translucent materials and the
            // translucent pass skips opaque ones; with the flag clear, everything that is not
            // hidden is drawn.
            if (isHiddenPrimitive(model, prim) ||
                (hasOpaque && ((isCutout && prim.isTranslucent()) || (!isCutout && !prim.isTranslucent())))) {
                continue;
            }

            // A material's noCull flag disables culling only while model.isReady is false.
            // Otherwise culling is enabled for each draw, which also undoes a disable left by the
            // previous material.
            if (!rainModelHasTex && prim.noCull) {
                GL11.glDisable(GL11.GL_CULL_FACE);
            } else {
                GL11.glEnable(GL11.GL_CULL_FACE);
            }

            drawn += drawPrimitive(model, prim, csmActive);
        }
        return drawn;
    }

    /**
     * A disabled model hides nothing; an enabled one hides every material whose hideMask is
     * nonzero.
     */
    private static boolean isHiddenPrimitive(AttachmentConfig model, DrawCall prim) {
        return model.isEnabled() && (prim.hideMask != 0);
    }

    /**
     * Returns 1 after one indexed draw, or 0 when the main-model blank-texture rule skips the
     * material, so that callers can count draws.
     */
    private int drawPrimitive(AttachmentConfig model, DrawCall prim, boolean csmActive) {
        if (model == mesh
                && mesh.isPackActive()
                && prim.textureId == 0) {
            return 0;
        }

        if (csmActive) {
            // Diffuse and ambient are written without a location check; a -1 location turns these
            // calls into no-ops.
            GL20.glUniform4f(CsmUniforms.getDiffColorLocation(), prim.diffuseR, prim.diffuseG, prim.diffuseB, prim.diffuseA);

            GL20.glUniform3f(CsmUniforms.getAmbColorLocation(), prim.ambientR, prim.ambientG, prim.ambientB);

            if (CsmUniforms.getFaceModeLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getFaceModeLocation(), 1);

            if (CsmUniforms.getPupilModeLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getPupilModeLocation(), prim.pupilMode);
            // Seconds from System.nanoTime, whose origin is arbitrary, so only differences between
            // frames carry meaning.
            if (CsmUniforms.getPupilTimeLocation() >= 0)
                GL20.glUniform1f(CsmUniforms.getPupilTimeLocation(), (float) (System.nanoTime() * 1.0E-9D));

            if (CsmUniforms.getDebugNormalLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getDebugNormalLocation(), CsmRenderDebugRuntimeState.getNormalDebugMode());
            if (CsmUniforms.getDebugShadowLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getDebugShadowLocation(), CsmRenderDebugRuntimeState.getShadowDebugMode());
            if (CsmUniforms.getRainDebugLocation() >= 0)
                GL20.glUniform1i(CsmUniforms.getRainDebugLocation(), CsmRainRuntimeState.getDebugMode());

            if (CsmUniforms.getSpecColorLocation() >= 0)
                GL20.glUniform3f(CsmUniforms.getSpecColorLocation(), prim.specularR, prim.specularG, prim.specularB);
            if (CsmUniforms.getShininessLocation() >= 0)
                GL20.glUniform1f(CsmUniforms.getShininessLocation(), prim.shininess);

            // Toon mode is 1 only when the toon texture id is nonzero, and that texture is then
            // bound to unit 15 to match the sampler unit set in renderPass; otherwise unit 15 is
            // left as it was.
            if (CsmUniforms.getToonModeLocation() >= 0) {
                int toonEn = (prim.toonTexId != 0) ? 1 : 0;
                GL20.glUniform1i(CsmUniforms.getToonModeLocation(), toonEn);
                if (toonEn == 1) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE15);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, prim.toonTexId);
                }
            }

            // Spa mode is forced to 0 when there is no spa texture, so prim.spaMode takes effect
            // only when a texture is bound to unit 14.
            if (CsmUniforms.getSpaModeLocation() >= 0) {
                int spaModeVal = (prim.spaTexId != 0) ? prim.spaMode : 0;
                GL20.glUniform1i(CsmUniforms.getSpaModeLocation(), spaModeVal);
                if (spaModeVal != 0) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE14);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, prim.spaTexId);
                }
            }

            // Hook run after the material uniforms are set; the base version turns PBR mode off,
            // and subclasses can override it per material.
            resetMaterialUniforms(prim);
        }

        // The toon and spa binds above may leave another unit active, so unit 0 is selected before
        // binding the base texture.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        float r = prim.diffuseR, g = prim.diffuseG, b = prim.diffuseB, a = prim.diffuseA;
        // Texture priority is the override texture if positive, then the material texture if
        // positive, and otherwise the model's white texture.
        if (prim.overrideTexture > 0) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prim.overrideTexture);
        } else {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prim.textureId > 0 ? prim.textureId : model.getWhiteTextureId());
        }

        // The diffuse color goes into the color modulator slot of the current uniform buffer, when
        // a buffer exists and the offset is known. It is also set as constant attribute 1,
        // replacing the white set per model.
        if (UniformBufferManager.getColorModulatorOffset() >= 0 && uniformBuffers.currentUniformBuffer > 0) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer color = stack.floats(r, g, b, a);
                GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, uniformBuffers.currentUniformBuffer);
                GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, UniformBufferManager.getColorModulatorOffset(), color);
            }
        }
        GL20.glVertexAttrib4f(1, r, g, b, a);

        // Indices are 32-bit unsigned and are read from the element buffer of the VAO bound by the
        // caller.
        GL11.glDrawElements(GL11.GL_TRIANGLES, prim.indexCount, GL11.GL_UNSIGNED_INT, prim.indexOffset);

        return 1;
    }

    protected void resetMaterialUniforms(DrawCall prim) {
        if (CsmUniforms.getPbrModeLocation() >= 0)
            GL20.glUniform1i(CsmUniforms.getPbrModeLocation(), 0);
    }
}
