/*
 * Draws a PMX model with OpenGL: it copies the model's 32-byte vertices and int indices into GL
 * buffers, builds one DrawCall per material slot, and on each render hands drawing to a vanilla,
 * lite or full pipeline renderer picked through the shader API. Upload runs at once in onInit or
 * is spread across uploadStep or renderLayer calls, and dirtyFlags records whether buffers were
 * created, materials were built or loading failed. With an active GraphPipelineManager,
 * syncRenderOutput ticks it once per render frame. It then either points both VAOs at the
 * pipeline's output buffer or copies the pipeline's CPU vertices into the own VBO. Off-screen
 * draws use a second VanillaRenderer that reads a RenderStateSnapshot.
 */
package jaltalix;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.nodes.model.MeshHandle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import net.norterio.jaltalix.client.camera.GameplayCameraHooks;
import net.norterio.jaltalix.client.runtime.CsmClientDebugHooksAccess;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.client.runtime.CsmRainRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmRenderModeRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmSceneFboProvider;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class SkinMeshRenderer implements ModelRenderer, ShadowRenderState, ManagedRenderer {

    /**
     * Per-draw view of the owner, used by the lazily created shadow renderer. The framebuffer,
     * projection, model matrix, alpha and the two flags live here. VAOs, materials, textures and
     * the white texture are read from the owning SkinMeshRenderer, so off-screen draws share GPU
     * objects but keep their own per-draw parameters. drawShadowInternal fills it with update just
     * before a draw and wipes it with clear in a finally block.
     */
    static final class RenderStateSnapshot implements ShadowRenderState {
        private final SkinMeshRenderer owner;

        /**
         * -1 marks that no off-screen draw is running; clear puts it back after each draw.
         */
        int targetFramebuffer = -1;
        Matrix4f projection;
        Matrix4f modelMatrix;
        float shadowAlpha;
        boolean packActive;
        boolean ready;

        RenderStateSnapshot(SkinMeshRenderer owner) {
            this.owner = owner;
        }

        /**
         * Copies both matrices, so the caller can change its own objects while the draw runs
         * without altering what the shadow renderer reads. A null projection stays null, which
         * makes getProjection fall back to the owner's live projection.
         */
        private void update(int targetFramebuffer, Matrix4f projection, Matrix4f modelMatrix, float shadowAlpha, boolean packActive, boolean ready) {
            this.targetFramebuffer = targetFramebuffer;
            this.projection = projection != null ? new Matrix4f(projection) : null;
            this.modelMatrix = modelMatrix != null ? new Matrix4f(modelMatrix) : null;
            this.shadowAlpha = shadowAlpha;
            this.packActive = packActive;
            this.ready = ready;
        }

        void clear() {
            this.targetFramebuffer = -1;
            this.projection = null;
            this.modelMatrix = null;
            this.shadowAlpha = 0f;
            this.packActive = false;
            this.ready = false;
        }

        @Override
        public Matrix4f getProjection() {
            // Hands out a fresh copy on each call, so the renderer may modify the result. With no
            // captured projection it asks the owner, whose answer depends on the owner's
            // equipmentPass flag at that moment.
            return projection != null ? new Matrix4f(projection) : owner.getProjection();
        }

        @Override
        public void updateMatrices(Matrix4f projection, Matrix4f modelView, Matrix4f model, float bodyYaw, Matrix4f scale, String phase) {
            owner.updateMatrices(projection, modelView, model, bodyYaw, scale, phase);
        }

        @Override
        public Matrix4f getModelMatrix() {
            return modelMatrix;
        }

        @Override
        public List<AttachmentSolver.ModelLayer> getPassList() {
            return owner.equipmentSolver.preparedResults;
        }

        @Override
        public boolean isEnabled() {
            return owner.isEnabled();
        }

        @Override
        public boolean isHdrEnabled() {
            return owner.isHdrEnabled();
        }

        @Override
        public float getShadowAlpha() {
            return shadowAlpha;
        }

        @Override
        public int getTargetFramebuffer() {
            return targetFramebuffer;
        }

        @Override
        public int getShadowVao() {
            return owner.shadowVao;
        }

        @Override
        public int getShadowIndexCount() {
            return owner.shadowIndexCount;
        }

        @Override
        public boolean isPackActive() {
            return packActive;
        }

        @Override
        public boolean isShadowPassEnabled() {
            return true;
        }

        @Override
        public boolean isModelPass() {
            // A captured projection makes every snapshot draw count as a model pass. This holds
            // even during the owner's first-person hand pass, when owner.isModelPass() returns
            // false.
            return projection != null || owner.isModelPass();
        }

        @Override
        public AttachmentWorld getTextureManager() {
            return owner.textureManager;
        }

        /**
         * The fixed answers below (not reloading, zero distance, bias and counts) are the same
         * ones the owner returns from its own getters.
         */
        @Override
        public boolean isReloading() {
            return false;
        }

        @Override
        public int getCullDistance() {
            return 0;
        }

        @Override
        public float getBias() {
            return 0f;
        }

        @Override
        public int getSlotCount() {
            return 0;
        }

        @Override
        public int getSampleLevel() {
            return 0;
        }

        @Override
        public int getLodCount() {
            return 0;
        }

        @Override
        public int getTextureCount() {
            return 0;
        }

        @Override
        public int getLightLimit() {
            return 0;
        }

        @Override
        public Vector3f getSunDirection() {
            return owner.getSunDirection();
        }

        @Override
        public Vector3f getMoonDirection() {
            return owner.getMoonDirection();
        }

        @Override
        public Vector3f getUpDirection() {
            return owner.getUpDirection();
        }

        @Override
        public void updateRainStatus(Matrix4f modelMatrix) {
            owner.updateRainStatus(modelMatrix);
        }

        @Override
        public int getIrisVao() {
            return owner.irisVao;
        }

        @Override
        public int getWhiteTextureId() {
            return owner.whiteTexture;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public boolean hasPupilMaterial() {
            return owner.hasPupilMaterial;
        }

        @Override
        public int getVao() {
            return owner.vao;
        }

        @Override
        public List<DrawCall> getMaterials() {
            return owner.materials;
        }

        @Override
        public int getActiveVbo() {
            return owner.getActiveVbo();
        }

        /**
         * Forwards the owner's positionsChanged flag, which onInit and uploadStep set only after
         * buildMaterials has succeeded, so true means the upload has finished.
         */
        @Override
        public boolean isUploaded() {
            return owner.dirtyFlags.positionsChanged;
        }

        @Override
        public float getModelScale() {
            return owner.modelScale;
        }
    }

    private static final int MAX_UPLOAD_STEPS = 4;
    private static final long NANOS_PER_SECOND = 1000000000L;
    private static long lastLogNanos;

    private final PmxModel model;
    private final ShaderApi shaderApi;
    /**
     * vao serves the vanilla path with attributes 0, 1 and 2. irisVao serves shader-pack paths
     * with attributes 0, 2 and 5 from the active vertex buffer, plus 8 and 9 from normalVbo.
     * bindVertexBuffer repoints both together, and activeVbo records which buffer they read.
     */
    int vao;
    int irisVao;
    private int vbo;
    /**
     * Holds a second copy of the initial vertex bytes with static usage. bindVertexBuffer keeps
     * attributes 8 and 9 on this buffer, so they keep reading the first-uploaded data when the
     * position source moves to another buffer.
     */
    private int normalVbo;
    private int ibo;
    /**
     * VAO and index count of the coarse mesh made by buildShadowMesh; the count is in indices,
     * three per kept triangle.
     */
    int shadowVao;
    private int shadowIbo;
    int shadowIndexCount;
    /**
     * A 1×1 opaque white texture created at the end of buildShadowMesh. buildMaterials substitutes
     * it for textures that fail to load, and drawShadowInternal refuses to draw while it is 0.
     */
    int whiteTexture;
    float modelScale;
    /**
     * Upload progress, shared with the shadow snapshot. transformChanged is set once GPU buffers
     * exist, positionsChanged once materials are built, and colorsChanged after a failure. Either
     * of the last two makes onInit and uploadStep return early, and dispose clears all three.
     */
    final DirtyFlags dirtyFlags = new DirtyFlags();
    private boolean shouldRender;
    private boolean dynamicUpload;
    private int targetFramebuffer = -1;
    private Matrix4f modelMatrix;
    private float shadowAlpha;
    private boolean ready;
    private MeshRenderData renderData;
    final List<DrawCall> materials = new ArrayList<>();
    boolean hasPupilMaterial;
    AttachmentWorld textureManager;
    /**
     * Decides whether dispose calls release on textureManager. A manager created by
     * initGpuBuffers, or passed through the one-argument setter, counts as owned.
     */
    private boolean ownsTextureManager = true;
    private UniformBufferManager uboManager;
    private VanillaRenderer attachmentRenderer;
    private LitePipelineRenderer irisBasicRenderer;
    private FullPipelineRenderer irisPbrRenderer;
    private ShaderUniformBinder iris2Renderer;
    /**
     * Both are created together by ensureShadowRenderer on the first off-screen draw and dropped
     * together by dispose.
     */
    private RenderStateSnapshot shadowSnapshot;
    private VanillaRenderer shadowRenderer;
    public ShaderStateView shaderState;

    private final Vector3f cameraOffset = new Vector3f();
    private boolean pendingUpdate;
    private int lastFrontFace = Integer.MIN_VALUE;

    private GraphPipelineManager pipelineManager;
    private PhysicsDebugDrawer debugDrawer;

    final EquipmentAttachmentSolver equipmentSolver = new EquipmentAttachmentSolver();
    private final EquipmentBoneCache equipmentBoneCache = new EquipmentBoneCache();

    private AttachmentRenderState attachmentState;
    /**
     * True only inside a renderLayer call made with equipmentPass set, since renderLayer restores
     * the previous value in finally. It drives isEnabled, isHdrEnabled and isModelPass, and the
     * choice between the hand and gameplay projections.
     */
    private boolean equipmentPass;

    private volatile boolean renderEnabled = false;
    /**
     * Render frame serial at which syncRenderOutput last ticked the pipeline; Long.MIN_VALUE means
     * no tick yet. It keeps the tick to once per frame, is reported by getLastUpdateTime and seeds
     * the bone cache in computeBoneTransforms.
     */
    private long lastRenderFrame = Long.MIN_VALUE;
    private long frameCounter;
    /**
     * needsVboSync asks syncRenderOutput to copy the pipeline's CPU vertex buffer into vbo.
     * activeVbo is the buffer both VAOs currently read from; it is 0 before initGpuBuffers and
     * after dispose.
     */
    private boolean needsVboSync;
    private int activeVbo;
    /**
     * Timings in milliseconds of the last syncRenderOutput and of the last vertex upload; onEvent
     * reports both as they are.
     */
    private float cpuTime;
    private float gpuUploadMs;
    /**
     * lastUpdateTime is the frame serial that the sum fields belong to. When it changes,
     * updateTime moves the sums into the prev fields, so onEvent reports the last complete frame.
     */
    private long lastUpdateTime = Long.MIN_VALUE;
    private float sumAvatarMs;
    private float sumAttachMs;
    private float sumPrepMs;
    private float sumDrawMs;
    private float sumDebugMs;
    private int sampleCount;
    private float prevAvatarMs;
    private float prevAttachMs;
    private float prevPrepMs;
    private float prevDrawMs;
    private float prevDebugMs;
    private int prevSampleCount;
    private final ScreenProjector screenProjector = new ScreenProjector();

    /**
     * A null shader API becomes NoopShaderApi.INSTANCE, so later calls on shaderApi need no null
     * checks.
     */
    public SkinMeshRenderer(PmxModel model, IrisShaderApi irisApi) {
        this.model = model;
        this.shaderApi = irisApi != null ? irisApi : NoopShaderApi.INSTANCE;
    }

    /**
     * Clears the attachment solver and the bone cache, so no result computed against the previous
     * pipeline carries into the new one.
     */
    @Override
    public void attachPipeline(GraphPipelineManager pipelineManager) {
        this.pipelineManager = pipelineManager;
        equipmentSolver.clearState();
        equipmentBoneCache.reset();
    }

    @Override
    public void setTextureManager(AttachmentWorld textureManager) {
        setTextureManager(textureManager, true);
    }

    /**
     * Switching to a different manager releases the attachment solver, while setting the same one
     * only clears its state. ownsState decides whether dispose later releases this manager; the
     * one-argument overload passes true.
     */
    @Override
    public void setTextureManager(AttachmentWorld textureManager, boolean ownsState) {
        if (this.textureManager != textureManager) {
            this.equipmentSolver.release();
        } else {
            this.equipmentSolver.clearState();
        }
        this.textureManager = textureManager;
        this.ownsTextureManager = ownsState;
    }

    @Override
    public void setActive(boolean active) {
        this.renderEnabled = active;
    }

    private boolean isRenderActive() {
        return renderEnabled;
    }

    @Override
    public boolean isUploaded() {
        return dirtyFlags.positionsChanged;
    }

    @Override
    public void setShouldRender(boolean shouldRender) {
        this.shouldRender = shouldRender;
    }

    /** A shader pack is in use (Iris); not the shouldRender flag, which says a published model is shown. */
    @Override
    public boolean isPackActive() {
        return IrisCompat.isShaderPackInUse();
    }

    @Override
    public void setDynamicUpload(boolean dynamicUpload) {
        this.dynamicUpload = dynamicUpload;
    }

    @Override
    public void setTargetFramebuffer(int framebuffer) {
        this.targetFramebuffer = framebuffer;
    }

    @Override
    public int getTargetFramebuffer() {
        return targetFramebuffer;
    }

    @Override
    public void setModelMatrix(Matrix4f modelMatrix) {
        this.modelMatrix = modelMatrix;
    }

    @Override
    public Matrix4f getModelMatrix() {
        return modelMatrix;
    }

    @Override
    public void setShadowAlpha(float shadowAlpha) {
        this.shadowAlpha = shadowAlpha;
    }

    @Override
    public float getShadowAlpha() {
        return shadowAlpha;
    }

    /**
     * Stores the flag as ready: isReady returns it, and the off-screen draws pass it into the
     * shadow snapshot.
     */
    @Override
    public void setPaused(boolean ready) {
        this.ready = ready;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * False only during a renderLayer call with equipmentPass set; isHdrEnabled and isModelPass
     * follow the same flag.
     */
    @Override
    public boolean isEnabled() {
        return !equipmentPass;
    }

    /** PMX edge shells are drawn except in the first-person hand pass. */
    @Override
    public boolean isHdrEnabled() {
        return !equipmentPass;
    }

    @Override
    public boolean shouldRender() {
        return shouldRender;
    }

    @Override
    public boolean isLoaded() {
        return dirtyFlags.positionsChanged;
    }

    /** Sprinting shows through the animation graph; the mesh draws the same. */
    @Override
    public void setSprinting(boolean sprinting) {
    }

    /**
     * Returns lastRenderFrame, which is a render frame serial, not a clock time. It stays
     * Long.MIN_VALUE until an active pipeline has been ticked.
     */
    @Override
    public long getLastUpdateTime() {
        return lastRenderFrame;
    }

    /**
     * Synchronous upload: creates the GPU buffers, drains all pending batches in one loop, then
     * builds materials and logs the elapsed milliseconds. uploadStep spreads the same work over
     * several calls.
     */
    @Override
    public void onInit() {
        // Bound method references read textureManager right here, so a null manager throws
        // NullPointerException before any work is done. A manager must be set before this is
        // called.
        BooleanSupplier uploadComplete = textureManager::isUploadComplete;
        IntConsumer uploadBatch = textureManager::uploadBatch;
        LongConsumer uploadLog = elapsedMs -> System.out.printf("[JaltaLix] fullSyncUpload complete in %dms%n",
            elapsedMs);
        Consumer<Exception> uploadFailure = exception -> {
            System.err.println("[JaltaLix] fullSyncUpload failed");
            exception.printStackTrace();
        };
        // Runs once per load: after a finished upload or an earlier failure it returns at once,
        // until dispose clears the flags.
        if (dirtyFlags.positionsChanged || dirtyFlags.colorsChanged) {
            return;
        }
        // Holds System.nanoTime(). The log divides the difference by 1,000,000 to get
        // milliseconds, so 250,000,000 ns gives 250.
        long startMs = System.nanoTime();
        try {
            // initGpuBuffers returns false when no render data is available. Setting colorsChanged
            // makes later onInit and uploadStep calls return early instead of retrying.
            if (!initGpuBuffers()) {
                dirtyFlags.colorsChanged = true;
                return;
            }
            dirtyFlags.transformChanged = true;
            // Integer.MAX_VALUE asks for an unlimited batch, and the loop repeats until the
            // manager reports completion, so this call blocks until all pending uploads are done.
            while (!uploadComplete.getAsBoolean()) {
                uploadBatch.accept(Integer.MAX_VALUE);
            }
            // buildMaterials needs the renderData saved by initGpuBuffers and the white texture
            // made there, so it must come after them. positionsChanged is set only after it
            // succeeds, so a half-built state is not reported as loaded.
            buildMaterials();
            dirtyFlags.positionsChanged = true;
            if (uploadLog != null) {
                uploadLog.accept((System.nanoTime() - startMs) / 1_000_000L);
            }
        } catch (Exception e) {
            dirtyFlags.colorsChanged = true;
            if (uploadFailure != null) {
                uploadFailure.accept(e);
            }
        }
    }

    /**
     * Gradual form of onInit spread across calls. The first call only creates buffers. Later calls
     * each upload one batch of at most maxVerticesPerStep while work is pending. The first call
     * that finds the upload complete builds materials, so with nothing pending the load takes two
     * calls: create, then finalize.
     */
    @Override
    public void uploadStep(int maxVerticesPerStep) {
        BooleanSupplier uploadComplete = textureManager::isUploadComplete;
        IntConsumer uploadBatch = textureManager::uploadBatch;
        Consumer<Exception> uploadFailure = exception -> {
            System.err.println("[JaltaLix] gradualUploadStep failed");
            exception.printStackTrace();
        };
        if (dirtyFlags.positionsChanged || dirtyFlags.colorsChanged) {
            return;
        }

        try {
            // transformChanged doubles as the marker that buffers were created on an earlier call.
            if (!dirtyFlags.transformChanged) {
                if (!initGpuBuffers()) {
                    dirtyFlags.colorsChanged = true;
                    return;
                }
                dirtyFlags.transformChanged = true;
                return;
            }

            if (!uploadComplete.getAsBoolean()) {
                uploadBatch.accept(maxVerticesPerStep);
                return;
            }
            buildMaterials();
            dirtyFlags.positionsChanged = true;
        } catch (Exception e) {
            dirtyFlags.colorsChanged = true;
            if (uploadFailure != null) {
                uploadFailure.accept(e);
            }
        }
    }

    private boolean renderDirect(class_4587 matrixStack, Quaternionf headRotation, int packedLight, float tickDelta) {
        return renderLayer(matrixStack, headRotation, packedLight, tickDelta, null, null, null, false);
    }

    private boolean renderDirect(class_4587 matrixStack, Quaternionf headRotation, int packedLight, float tickDelta,
                                 class_10055 renderStates, class_11659 paths, class_922<?, ?, ?> renderer) {
        return renderLayer(matrixStack, headRotation, packedLight, tickDelta, renderStates, paths, renderer, false);
    }

    /**
     * Per-render entry point. It lets UploadScheduler finish any pending upload, syncs pipeline
     * output and attachment state, then hands the renderers, equipment drawing and physics-debug
     * drawing to RenderOutcome together with the shader API's render mode. Timing for the whole
     * call is summed per render frame in finally.
     */
    @Override
    public boolean renderLayer(class_4587 matrixStack, Quaternionf headRotation, int packedLight, float tickDelta,
                                class_10055 renderStates, class_11659 paths, class_922<?, ?, ?> renderer,
                                boolean equipmentPass) {
        // The flag is set only for this call and restored in finally, so getters read between
        // renders see the previous value even if drawing throws.
        boolean previousEquipmentPass = this.equipmentPass;
        this.equipmentPass = equipmentPass;
        long renderFrameSerial = CsmClientRuntime.renderFrameSerial();
        // The first call in a new render frame moves the previous frame's sums into the prev
        // fields before this call's timings are added.
        updateTime(renderFrameSerial);
        long renderTotalStartMs = System.nanoTime();
        float renderAttachMs = 0.0f;
        float equipmentMs = 0.0f;
        float renderDispatchMs = 0.0f;
        float physicsMs = 0.0f;
        try {
            // Receives the init, batch, finalize and sync steps as callbacks, plus logging and
            // failure hooks. When its result is not ok, its result value becomes this call's
            // return and nothing below runs.
            UploadScheduler.Result uploadResult = UploadScheduler.run(
                dirtyFlags,
                this::initGpuBuffers,
                textureManager::uploadBatch,
                textureManager::getPendingUploadCount,
                this::buildMaterials,
                this::syncRenderOutput,
                () -> renderEquipment(matrixStack, headRotation, packedLight, equipmentPass),
                elapsedMs -> System.out.printf("[JaltaLix] renderDirect: initGpuBuffers total %dms%n", elapsedMs),
                info -> System.out.printf("[JaltaLix] renderDirect: uploadBatch(%d) %dms, remaining=%d, progress=%d%%%n",
                    info.count, info.elapsedMs, info.remaining, info.progress),
                elapsedMs -> System.out.printf("[JaltaLix] renderDirect: finalizeGpuMaterials %dms%n", elapsedMs),
                exception -> {
                    System.err.println("[JaltaLix] GPU upload failed");
                    exception.printStackTrace();
                });
            if (!uploadResult.ok) {
                return uploadResult.result;
            }

            // The translation column of the matrix taken from matrixStack. It is passed to
            // drawPhysicsDebug as the origin, whose negation offsets the debug lines.
            Matrix4f stackMatrix = matrixStack.method_23760().method_23761();
            float originX = stackMatrix.m30();
            float originY = stackMatrix.m31();
            float originZ = stackMatrix.m32();
            resetFrameState();

            // Ticks the pipeline at most once per render frame and repoints or refills the vertex
            // buffer before any renderer reads it; repeated calls in the same frame skip the tick.
            syncRenderOutput();

            long attachMs = System.nanoTime();
            // Only syncRenderState is timed here; accumulateSample adds the result to the prep
            // sum.
            syncRenderState();
            renderAttachMs = (System.nanoTime() - attachMs) / 1_000_000f;

            // A null render mode means there is nothing to draw, and the call reports true without
            // drawing.
            ShaderApi.RenderMode renderTarget = shaderApi.getRenderMode(CsmRenderModeRuntimeState.isFullMode());
            if (renderTarget == null) {
                return true;
            }
            DebugLog.logOnce("render_path_detected_" + renderTarget.name().toLowerCase(),
                () -> "[JaltaLix] Render path detected: " + renderTarget);

            boolean shaderActive = shaderApi.isShaderActive();
            // With an active pipeline the renderers receive 0 as tick delta; otherwise the
            // caller's tickDelta passes through.
            float renderTickDelta = pipelineManager != null && pipelineManager.isActive() ? 0f : tickDelta;

            if (!shaderActive) {
                // Matrices for sampleColor are captured only when no shader is active, so screen
                // projection keeps the last captured values while a shader runs.
                captureMatrices(matrixStack, headRotation, renderStates);
            }

            // In PBR mode the full path uses iris2Renderer, otherwise irisPbrRenderer;
            // initGpuBuffers builds both.
            FullPipelineRenderer fullRenderer = CsmRenderModeRuntimeState.isPbrMode() ? iris2Renderer : irisPbrRenderer;
            // Each branch is passed as a lambda, and RenderOutcome.select chooses among them from
            // the render mode and shader state. Its result carries the equipment, draw and
            // physics-debug timings read below.
            RenderOutcome.Result renderOutcome = RenderOutcome.select(
                renderTarget,
                shaderActive,
                () -> irisBasicRenderer.render(matrixStack, headRotation, packedLight, renderTickDelta),
                () -> fullRenderer.render(matrixStack, headRotation, packedLight, renderTickDelta),
                () -> attachmentRenderer.render(matrixStack, headRotation, packedLight, renderTickDelta),
                () -> updateAttachment(matrixStack, headRotation, packedLight, renderStates, paths, renderer, equipmentPass),
                () -> drawPhysicsDebug(headRotation, originX, originY, originZ));
            equipmentMs = renderOutcome.equipmentMs;
            renderDispatchMs = renderOutcome.drawMs;
            physicsMs = renderOutcome.physicsDebugMs;
            return renderOutcome.drawn;

        } finally {
            // The total time goes to the avatar sum, equipment time to the attach sum,
            // syncRenderState time to the prep sum, renderer time to the draw sum and physics
            // debug time to the debug sum. An early return still records zeros for the parts not
            // reached.
            float renderTotalMs = (System.nanoTime() - renderTotalStartMs) / 1_000_000f;
            accumulateSample(renderFrameSerial, renderTotalMs, equipmentMs, renderAttachMs, renderDispatchMs, physicsMs);
            this.equipmentPass = previousEquipmentPass;
        }
    }

    /**
     * Updates the attachment solver for the current render frame; its preparedResults back
     * getPassList and getBoneTransforms.
     */
    private void syncRenderState() {
        equipmentSolver.update(CsmClientRuntime.renderFrameSerial(), pipelineManager, textureManager);
    }

    /**
     * The returned state replaces attachmentState, so the same object is passed in on the next
     * call and is torn down by dispose.
     */
    private void updateAttachment(class_4587 matrixStack, Quaternionf headRotation, int packedLight,
                                  class_10055 renderStates, class_11659 paths,
                                  class_922<?, ?, ?> renderer, boolean equipmentPass) {
        attachmentState = EquipmentRenderer.renderEquipment(attachmentState, pipelineManager, renderer, renderStates, matrixStack, headRotation, paths, packedLight, modelScale, equipmentPass);
    }

    private static java.util.Map<String, float[]> toBoneMap(java.util.List<AttachmentSolver.ModelLayer> layers) {
        if (layers == null || layers.isEmpty()) {
            return java.util.Map.of();
        }
        java.util.Map<String, float[]> result = new java.util.HashMap<>();
        org.joml.Vector3f pos = new org.joml.Vector3f();
        for (var layer : layers) {
            if (layer == null || layer.name == null || layer.name.isBlank()) {
                continue;
            }
            pos.set(0f, 0f, 0f);
            layer.transform.transformPosition(pos);
            result.put(layer.name, new float[]{pos.x, pos.y, pos.z});
        }
        return result.isEmpty() ? java.util.Map.of() : java.util.Map.copyOf(result);
    }

    /**
     * Locale.ROOT keeps the dot as decimal separator whatever the default locale is; with four
     * digits, 0.9 becomes 0.9000.
     */
    private static String formatFloat(float value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Logs, once per phase value, a winding report for the current materials. Each triangle of the
     * initial mesh is projected with the given matrices and counted as front or back facing under
     * the current GL_FRONT_FACE. Only the log is produced; no renderer or GL state changes, and
     * with no materials the method returns at once.
     */
    @Override
    public void updateMatrices(Matrix4f projection, Matrix4f modelView, Matrix4f model, float bodyYaw,
                               Matrix4f scale, String phase) {
        if (materials.isEmpty()) {
            return;
        }
        DebugLog.logOnce("fp_facing_diag_" + phase, () -> {
            MeshRenderData renderData = null;
            if (pipelineManager != null && pipelineManager.isActive()) {
                renderData = pipelineManager.getInitialRenderData();
            }
            if (renderData == null) {
                renderData = this.model.getRenderData();
            }
            if (renderData == null || renderData.vertices == null || renderData.indices == null) {
                return "[JaltaLix] FP facing diag " + phase + ": unavailable";
            }

            // duplicate() gives each reader its own position and byte order, so setting native
            // order here leaves the shared render data untouched.
            ByteBuffer vertices = renderData.vertices.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer indices = renderData.indices.duplicate().order(ByteOrder.nativeOrder());
            // combinedModel is model · rotationY(360° − bodyYaw) · uniform modelScale · scale, so
            // vertices are scaled first and yawed last before the model matrix. A bodyYaw of 90
            // gives a 270° turn; a bodyYaw of 0 skips the rotation.
            Matrix4f combinedModel = new Matrix4f(model);
            if (bodyYaw != 0f) {
                combinedModel.rotate(new Quaternionf().rotationY((float) Math.toRadians(360f - bodyYaw)));
            }
            combinedModel.scale(modelScale, modelScale, modelScale);
            if (scale != null) {
                combinedModel.mul(scale);
            }
            // The full transform is projection · modelView · combinedModel, applied to each vertex
            // position as a point with w = 1.
            Matrix4f eyeModelView = new Matrix4f(modelView).mul(combinedModel);
            Matrix4f mvp = new Matrix4f(projection).mul(eyeModelView);
            // GL_FRONT_FACE decides which winding counts as front in the tallies below.
            int currentFrontFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
            StringBuilder builder = new StringBuilder()
                .append("[JaltaLix] FP facing diag ")
                .append(phase)
                .append(": frontFace=")
                .append(DebugLog.glEnumName(currentFrontFace))
                .append(" materialCount=")
                .append(materials.size());

            Vector4f clip0 = new Vector4f();
            Vector4f clip1 = new Vector4f();
            Vector4f clip2 = new Vector4f();

            for (DrawCall material : materials) {
                int ccw = 0;
                int cw = 0;
                int skipped = 0;
                // count is in indices and offset is in bytes, so triangle t of a material starts
                // at byte offset + 12·t.
                int triangleCount = material.count / 3;
                int base = material.offset;
                for (int triangle = 0; triangle < triangleCount; triangle++) {
                    int indexBase = base + triangle * 3 * Integer.BYTES;
                    int i0 = indices.getInt(indexBase);
                    int i1 = indices.getInt(indexBase + Integer.BYTES);
                    int i2 = indices.getInt(indexBase + 2 * Integer.BYTES);

                    // Shifting by 5 multiplies by the 32-byte vertex stride, and the position is
                    // the three floats at the start; index 3 reads bytes 96 to 107.
                    int v0 = i0 << 5;
                    int v1 = i1 << 5;
                    int v2 = i2 << 5;

                    float x0 = vertices.getFloat(v0);
                    float y0 = vertices.getFloat(v0 + Float.BYTES);
                    float z0 = vertices.getFloat(v0 + 2 * Float.BYTES);

                    float x1 = vertices.getFloat(v1);
                    float y1 = vertices.getFloat(v1 + Float.BYTES);
                    float z1 = vertices.getFloat(v1 + 2 * Float.BYTES);

                    float x2 = vertices.getFloat(v2);
                    float y2 = vertices.getFloat(v2 + Float.BYTES);
                    float z2 = vertices.getFloat(v2 + 2 * Float.BYTES);

                    clip0.set(x0, y0, z0, 1f);
                    clip1.set(x1, y1, z1, 1f);
                    clip2.set(x2, y2, z2, 1f);

                    mvp.transform(clip0);
                    mvp.transform(clip1);
                    mvp.transform(clip2);

                    // A w near zero would blow up the perspective divide, so such triangles count
                    // as skipped.
                    if (Math.abs(clip0.w) < 1e-7f || Math.abs(clip1.w) < 1e-7f || Math.abs(clip2.w) < 1e-7f) {
                        skipped++;
                        continue;
                    }

                    float sx0 = clip0.x / clip0.w;
                    float sy0 = clip0.y / clip0.w;
                    float sx1 = clip1.x / clip1.w;
                    float sy1 = clip1.y / clip1.w;
                    float sx2 = clip2.x / clip2.w;
                    float sy2 = clip2.y / clip2.w;

                    if (!Float.isFinite(sx0) || !Float.isFinite(sy0)
                        || !Float.isFinite(sx1) || !Float.isFinite(sy1)
                        || !Float.isFinite(sx2) || !Float.isFinite(sy2)) {
                        skipped++;
                        continue;
                    }

                    // Twice the signed screen area, positive for counter-clockwise. For (0,0),
                    // (1,0), (0,1) it is 1·1 − 0·0 = 1, which counts as ccw; a near-zero area
                    // counts as skipped.
                    float screenArea = (sx1 - sx0) * (sy2 - sy0) - (sy1 - sy0) * (sx2 - sx0);
                    if (Math.abs(screenArea) < 1e-7f) {
                        skipped++;
                    } else if (screenArea > 0f) {
                        ccw++;
                    } else {
                        cw++;
                    }
                }

                // With GL_CCW as front face the ccw triangles are front; otherwise the cw ones
                // are.
                int front = currentFrontFace == GL11.GL_CCW ? ccw : cw;
                int back = currentFrontFace == GL11.GL_CCW ? cw : ccw;
                int considered = front + back;
                // Skipped triangles are left out: 90 front, 10 back and 5 skipped give 90 / 100 =
                // 0.9000. A material with nothing considered reports 0.
                float frontRatio = considered > 0 ? front / (float) considered : 0f;
                String materialName = material.name;
                if (materialName == null || materialName.isBlank()) {
                    materialName = "<unnamed>";
                }
                builder.append("\n  [")
                    .append(material.index)
                    .append("] ")
                    .append(materialName)
                    .append(" blend=")
                    .append(material.getBlendMode())
                    .append(" noCull=")
                    .append(material.noCull)
                    .append(" front=").append(front)
                    .append(" back=").append(back)
                    .append(" skipped=").append(skipped)
                    .append(" frontRatio=").append(formatFloat(frontRatio));
            }

            return builder.toString();
        });
    }

    private String buildFacingDiagnostic(Matrix4f projection, Matrix4f modelView, Matrix4f model,
                                         float bodyYaw, Matrix4f scale, String phase) {
        MeshRenderData renderData = null;
        if (pipelineManager != null && pipelineManager.isActive()) {
            renderData = pipelineManager.getInitialRenderData();
        }
        if (renderData == null) {
            renderData = this.model.getRenderData();
        }
        if (renderData == null || renderData.vertices == null || renderData.indices == null) {
            return "[JaltaLix] FP facing diag " + phase + ": unavailable";
        }

        ByteBuffer vertices = renderData.vertices.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer indices = renderData.indices.duplicate().order(ByteOrder.nativeOrder());
        Matrix4f combinedModel = new Matrix4f(model);
        if (bodyYaw != 0f) {
            combinedModel.rotate(new Quaternionf().rotationY((float) Math.toRadians(360f - bodyYaw)));
        }
        combinedModel.scale(modelScale, modelScale, modelScale);
        if (scale != null) {
            combinedModel.mul(scale);
        }
        Matrix4f eyeModelView = new Matrix4f(modelView).mul(combinedModel);
        Matrix4f mvp = new Matrix4f(projection).mul(eyeModelView);
        int currentFrontFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        StringBuilder builder = new StringBuilder()
            .append("[JaltaLix] FP facing diag ")
            .append(phase)
            .append(": frontFace=")
            .append(DebugLog.glEnumName(currentFrontFace))
            .append(" materialCount=")
            .append(materials.size());

        Vector4f clip0 = new Vector4f();
        Vector4f clip1 = new Vector4f();
        Vector4f clip2 = new Vector4f();
        for (DrawCall material : materials) {
            int ccw = 0;
            int cw = 0;
            int skipped = 0;
            int triangleCount = material.count / 3;
            int base = material.offset;
            for (int triangle = 0; triangle < triangleCount; triangle++) {
                int indexBase = base + triangle * 3 * Integer.BYTES;
                int i0 = indices.getInt(indexBase);
                int i1 = indices.getInt(indexBase + Integer.BYTES);
                int i2 = indices.getInt(indexBase + 2 * Integer.BYTES);

                int v0 = i0 << 5;
                int v1 = i1 << 5;
                int v2 = i2 << 5;

                float x0 = vertices.getFloat(v0);
                float y0 = vertices.getFloat(v0 + Float.BYTES);
                float z0 = vertices.getFloat(v0 + 2 * Float.BYTES);
                float x1 = vertices.getFloat(v1);
                float y1 = vertices.getFloat(v1 + Float.BYTES);
                float z1 = vertices.getFloat(v1 + 2 * Float.BYTES);
                float x2 = vertices.getFloat(v2);
                float y2 = vertices.getFloat(v2 + Float.BYTES);
                float z2 = vertices.getFloat(v2 + 2 * Float.BYTES);

                clip0.set(x0, y0, z0, 1f);
                clip1.set(x1, y1, z1, 1f);
                clip2.set(x2, y2, z2, 1f);
                mvp.transform(clip0);
                mvp.transform(clip1);
                mvp.transform(clip2);

                if (Math.abs(clip0.w) < 1e-7f || Math.abs(clip1.w) < 1e-7f || Math.abs(clip2.w) < 1e-7f) {
                    skipped++;
                    continue;
                }

                float sx0 = clip0.x / clip0.w;
                float sy0 = clip0.y / clip0.w;
                float sx1 = clip1.x / clip1.w;
                float sy1 = clip1.y / clip1.w;
                float sx2 = clip2.x / clip2.w;
                float sy2 = clip2.y / clip2.w;
                if (!Float.isFinite(sx0) || !Float.isFinite(sy0)
                    || !Float.isFinite(sx1) || !Float.isFinite(sy1)
                    || !Float.isFinite(sx2) || !Float.isFinite(sy2)) {
                    skipped++;
                    continue;
                }

                float screenArea = (sx1 - sx0) * (sy2 - sy0) - (sy1 - sy0) * (sx2 - sx0);
                if (Math.abs(screenArea) < 1e-7f) {
                    skipped++;
                } else if (screenArea > 0f) {
                    ccw++;
                } else {
                    cw++;
                }
            }

            int front = currentFrontFace == GL11.GL_CCW ? ccw : cw;
            int back = currentFrontFace == GL11.GL_CCW ? cw : ccw;
            int considered = front + back;
            float frontRatio = considered > 0 ? front / (float) considered : 0f;
            String materialName = material.name;
            if (materialName == null || materialName.isBlank()) {
                materialName = "<unnamed>";
            }
            builder.append("\n  [")
                .append(material.index)
                .append("] ")
                .append(materialName)
                .append(" blend=")
                .append(material.getBlendMode())
                .append(" noCull=")
                .append(material.noCull)
                .append(" front=").append(front)
                .append(" back=").append(back)
                .append(" skipped=").append(skipped)
                .append(" frontRatio=").append(formatFloat(frontRatio));
        }
        return builder.toString();
    }

    /**
     * Creates the GL objects the renderer needs from the initial render data: the main and
     * shader-pack VAOs, the vertex, normal and index buffers, the shadow mesh and white texture,
     * the rain texture, the uniform buffer manager, and the vanilla and pipeline renderers.
     * Returns false only when no render data is available, and prints each step's time.
     */
    private boolean initGpuBuffers() {
        long initStartMs = System.nanoTime();

        long stepStartMs = System.nanoTime();
        MeshRenderData renderData;
        // An active pipeline supplies the initial data; otherwise the model does.
        if (pipelineManager != null && pipelineManager.isActive()) {
            renderData = pipelineManager.getInitialRenderData();
        } else {
            renderData = model.getRenderData();
        }
        // The data is kept in renderData until buildMaterials reads it and clears it.
        if (renderData == null) return false;
        this.renderData = renderData;
        long getRawDataMs = (System.nanoTime() - stepStartMs) / 1_000_000;
        System.out.printf("[JaltaLix] initGpu: getRenderData %dms%n", getRawDataMs);

        // modelScale is taken from the render data here, and syncRenderOutput refreshes it from
        // the model on every call.
        modelScale = renderData.scale;

        ByteBuffer vertices = renderData.vertices;
        ByteBuffer indices = renderData.indices;

        // Dynamic usage is chosen when uploadData may rewrite the buffer each frame, which happens
        // with dynamicUpload or an active pipeline; otherwise the data is marked static.
        int vboUsage = (dynamicUpload || pipelineManager != null && pipelineManager.isActive())
                ? GL15.GL_DYNAMIC_DRAW : GL15.GL_STATIC_DRAW;

        stepStartMs = System.nanoTime();
        // The vertex layout is 32 bytes: three floats at byte 0, three at byte 12 and two at byte
        // 24.
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);

        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, vboUsage);

        normalVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, normalVbo);
        // Fills normalVbo with the same initial bytes. It never receives later uploads, because
        // uploadData writes only vbo.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices.duplicate(), GL15.GL_STATIC_DRAW);

        // The index buffer is bound while vao is bound, so vao records it as its element buffer;
        // bindVertexBuffer leaves that element binding of vao as it is.
        ibo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);
        GL20.glEnableVertexAttribArray(2);
        GL30.glBindVertexArray(0);

        // irisVao uses a different attribute map: slots 0 and 2 as in vao, the three floats at
        // byte 12 on slot 5, and slots 8 and 9 read from normalVbo.
        irisVao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(irisVao);

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);

        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(5, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(5);

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, normalVbo);
        GL20.glVertexAttribPointer(8, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(8);
        GL20.glVertexAttribPointer(9, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(9);

        GL30.glBindVertexArray(0);
        // Both VAOs now read from vbo, which becomes the active buffer.
        activeVbo = vbo;
        long vaoMs = (System.nanoTime() - stepStartMs) / 1_000_000;
        System.out.printf("[JaltaLix] initGpu: VAO+VBO+IBO %dms%n", vaoMs);

        stepStartMs = System.nanoTime();
        // This also creates whiteTexture, which buildMaterials relies on for missing textures, so
        // this call must stay before material building.
        buildShadowMesh(vertices, indices);
        long meshHandleMs = (System.nanoTime() - stepStartMs) / 1_000_000;
        System.out.printf("[JaltaLix] initGpu: shadowMesh %dms%n", meshHandleMs);

        stepStartMs = System.nanoTime();
        // A manager created here counts as owned, so dispose releases it.
        if (textureManager == null) {
            textureManager = new AttachmentWorld();
            ownsTextureManager = true;
        }
        textureManager.rainTexture = AttachmentWorld.createRainTexture();
        long rainTexMs = (System.nanoTime() - stepStartMs) / 1_000_000;
        System.out.printf("[JaltaLix] initGpu: rainTex %dms%n", rainTexMs);

        stepStartMs = System.nanoTime();
        uboManager = new UniformBufferManager();
        long uboMs = (System.nanoTime() - stepStartMs) / 1_000_000;
        System.out.printf("[JaltaLix] initGpu: uboManager %dms%n", uboMs);

        stepStartMs = System.nanoTime();
        // The renderers receive this object as their state source, so they read VAOs, materials
        // and flags live through its getters.
        attachmentRenderer = new VanillaRenderer(this);
        attachmentRenderer.init();
        long shaderMs = (System.nanoTime() - stepStartMs) / 1_000_000;
        System.out.printf("[JaltaLix] initGpu: vanillaShaders %dms%n", shaderMs);

        stepStartMs = System.nanoTime();
        irisBasicRenderer = new LitePipelineRenderer(this, uboManager, shaderApi);
        irisPbrRenderer = new FullPipelineRenderer(this, uboManager, shaderApi);
        iris2Renderer = new ShaderUniformBinder(this, uboManager, shaderApi);
        long irisMs = (System.nanoTime() - stepStartMs) / 1_000_000;
        System.out.printf("[JaltaLix] initGpu: irisPipelines %dms%n", irisMs);

        // Publishes the rain status once at init; updateRainStatus keeps it current afterwards.
        CsmRainRuntimeState.setRuntimeStatus(CsmRainRuntimeState.isRainEnabled() ? "On" : "Off");

        long totalMs = (System.nanoTime() - initStartMs) / 1_000_000;
        System.out.printf("[JaltaLix] GPU buffers ready in %dms (VAO=%d irisVao=%d VBO=%d IBO=%d)%n",
                totalMs, vao, irisVao, vbo, ibo);

        return true;
    }

    /**
     * Turns each material slot of the saved render data into a DrawCall. It resolves diffuse, toon
     * and sphere textures, reads the draw flags and pupil tags, fills PBR parameters from the
     * matching FxData layer and marks DDS textures. initGpuBuffers must run first to provide
     * renderData and whiteTexture. renderData is cleared at the end, and new entries are appended
     * to materials, which dispose empties.
     */
    private void buildMaterials() {
        long materialsStartMs = System.nanoTime();
        MeshRenderData renderData = this.renderData;
        hasPupilMaterial = false;
        this.textureManager.clear();

        List<?> layers = renderData.layers;

        for (int i = 0; i < renderData.materialSlots.size(); i++) {
            MaterialSlot material = renderData.materialSlots.get(i);

            int diffuseId = 0;
            // An index outside the texture path list means the material has no diffuse texture,
            // and the id stays 0.
            boolean hasDiffuse = material.diffuseTextureIndex >= 0 && material.diffuseTextureIndex < renderData.texturePaths.size();
            if (hasDiffuse) {
                diffuseId = this.textureManager.getTextureId(renderData.texturePaths.get(material.diffuseTextureIndex));
            }
            int toonId = 0;
            boolean hasToon;
            if (material.toonMode == 1) {
                // 共享 toon 纹理，下标从 1 开始
                int sharedIndex = material.toonTextureIndex + 1;
                // Worked values: toonTextureIndex 0 reads shared slot 1 and −1 reads slot 0. An
                // index past the array gives 0 with hasToon false, so no white fallback is used
                // for it.
                toonId = sharedIndex >= 0 && sharedIndex < this.textureManager.sharedToonTextures.length
                    ? this.textureManager.sharedToonTextures[sharedIndex] : 0;
                hasToon = toonId != 0;
            } else {
                hasToon = material.toonTextureIndex >= 0 && material.toonTextureIndex < renderData.texturePaths.size();
                if (hasToon) {
                    toonId = this.textureManager.getTextureId(renderData.texturePaths.get(material.toonTextureIndex));
                }
            }
            int sphereId = 0;
            boolean hasSphere = material.sphereTextureIndex >= 0 && material.sphereTextureIndex < renderData.texturePaths.size();
            if (hasSphere) {
                sphereId = this.textureManager.getTextureId(renderData.texturePaths.get(material.sphereTextureIndex));
            }
            // A texture that is referenced but fails to load (id 0) falls back to white, while an
            // absent texture keeps 0. A valid diffuse index whose file returns 0 therefore draws
            // with whiteTexture.
            if (hasDiffuse && diffuseId == 0) diffuseId = this.whiteTexture;
            if (hasToon && toonId == 0) toonId = this.whiteTexture;
            if (hasSphere && sphereId == 0) sphereId = this.whiteTexture;

            // Bit 0x10 of drawFlags enables the edge outline and bit 0x01 disables face culling;
            // flags 0x11 set both.
            boolean drawEdge = (material.drawFlags & 0x10) != 0;
            boolean noCull = (material.drawFlags & 0x01) != 0;
            // Tags come from the memo text, matched case-insensitively after a slash. A memo
            // containing /Pupil sets pupil. /hidePupil sets hidePupil without setting pupil,
            // because /pupil is not a substring of /hidepupil.
            boolean pupil = matchesTexturePath(material.memo, "pupil");
            boolean hidePupil = matchesTexturePath(material.memo, "hidePupil");
            hasPupilMaterial |= pupil;

            // The layer at the same index as the slot drives PBR; a missing or out-of-range layer
            // keeps the defaults below and leaves hasPbr false.
            FxData layer = layers != null && i < layers.size() ? (FxData) layers.get(i) : null;
            boolean hasPbr = false;
            int normalMapId = 0;
            int packedMapId = 0;
            float roughness = 0.5f;
            float metalness = 0f;
            float specular = 1f;
            float normalScale = 1f;
            int smoothnessChannel = 0;
            int metalnessChannel = 1;
            int occlusionChannel = 2;
            int albedoMapId = 0;
            int emissiveMapId = 0;
            float emissiveIntensity = 1f;
            float emissiveScale = 1f;
            float smoothnessShadow = 1f;
            int customMode = 0;
            float customValue = 1f;
            int occlusionMapId = 0;
            int occlusionMapChannel = -1;
            int emissiveMode = 0;
            float emissiveBlink = 0f;
            int parallaxMapId = 0;
            int parallaxMode = 0;
            float customColorR = 1f;
            float customColorG = 1f;
            float customColorB = 1f;
            int customColorMode = 0;
            float customScale = 1f;
            int shadowMode = 0;
            float dualTexBlendStart = 0.7f;
            float dualTexBlendEnd = 0.85f;
            float shadowSteep = 0.45f;
            float shadowTau = 0.5f;
            float shadowSpanningSharpness = 3.0f;
            float pomHeightScale = 0.0f;

            float diffuseR = material.diffuseR;
            float diffuseG = material.diffuseG;
            float diffuseB = material.diffuseB;
            float diffuseA = material.diffuseA;
            if (layer != null) {
                hasPbr = true;
                normalScale = layer.normalScale;
                // Roughness is the complement of smoothness, so smoothness 0.8 gives roughness
                // 0.2.
                roughness = 1.0f - layer.smoothness;
                metalness = layer.metalness;
                specular = layer.specular;
                smoothnessChannel = layer.smoothnessChannel;
                metalnessChannel = layer.metalnessChannel;
                occlusionChannel = layer.occlusionChannel;
                if (layer.normalMap != null) {
                    normalMapId = this.textureManager.getTextureId(layer.normalMap);
                }
                // Without a loaded normal map the normal scale drops to 0, which turns normal
                // mapping off for the material.
                if (normalMapId == 0) {
                    normalScale = 0.0f;
                }
                if (layer.packedMap != null) {
                    packedMapId = this.textureManager.getTextureId(layer.packedMap);
                }
                // Without a packed map all three channels become −1, marking them unused.
                if (packedMapId == 0) {
                    smoothnessChannel = -1;
                    metalnessChannel = -1;
                    occlusionChannel = -1;
                }
                // albedoMapFrom 0 uses whiteTexture as albedo. Any other value needs a file name,
                // and a file that does not load leaves the id 0.
                if (layer.albedoMapFrom == 0) {
                    albedoMapId = this.whiteTexture;
                } else if (layer.albedoMapFile != null) {
                    albedoMapId = this.textureManager.getTextureId(layer.albedoMapFile);
                }
                // With applyDiffuse off, the material's diffuse RGB is replaced by white before
                // the albedo factors apply; alpha is kept.
                if (!layer.applyDiffuse) {
                    diffuseR = 1.0f;
                    diffuseG = 1.0f;
                    diffuseB = 1.0f;
                }

                // Mode 1 multiplies diffuse RGB by the layer's albedo factors; for example, red
                // 0.8 times factor 0.5 gives 0.4.
                if (layer.albedoApplyScale == 1) {
                    diffuseR *= layer.albedoR;
                    diffuseG *= layer.albedoG;
                    diffuseB *= layer.albedoB;
                } else if (layer.albedoApplyScale == 2 && DebugLog.addOnceKey("pbr_albedo_pow_" + i)) {
                    System.out.printf("[JaltaLix] PBR mat[%d] '%s': ALBEDO_MAP_APPLY_SCALE=2 not yet modeled exactly; using multiply fallback%n",
                        i, material.name);
                    diffuseR *= layer.albedoR;
                    diffuseG *= layer.albedoG;
                    diffuseB *= layer.albedoB;
                }
                // alphaMapFrom 0 takes alpha from the layer instead of the material.
                if (layer.alphaMapFrom == 0) {
                    diffuseA = layer.alpha;
                }
                if (layer.emissiveMap != null) {
                    emissiveMapId = this.textureManager.getTextureId(layer.emissiveMap);
                }
                // Emissive intensity stays 0 unless the emissive map loaded, so a missing map
                // turns emission off.
                if (emissiveMapId == 0) {
                    emissiveIntensity = 0.0f;
                } else {
                    emissiveIntensity = layer.emissiveIntensity;
                }
                emissiveScale = layer.emissiveScale;
                // A loaded occlusion map takes over occlusion. Its channel comes from the layer,
                // and the packed map's occlusion channel is set to −1, so only one source is used.
                if (layer.occlusionMap != null && (occlusionMapId = this.textureManager.getTextureId(layer.occlusionMap)) != 0) {
                    occlusionMapChannel = layer.occlusionChannel;
                    occlusionChannel = -1;
                }
                // Smoothness feeds the shadow term only when applySmoothness is set; otherwise the
                // term is 1.
                smoothnessShadow = layer.applySmoothness ? layer.smoothness : 1.0f;
                customMode = layer.customMode;
                customValue = layer.customValue;
                emissiveMode = layer.emissiveMode;
                emissiveBlink = layer.emissiveBlink;
                customColorR = layer.customColorR;
                customColorG = layer.customColorG;
                customColorB = layer.customColorB;
                customColorMode = layer.customColorMode;
                customScale = layer.customScale;
                // parallaxMapFrom 3 selects mode 3 with no texture. Values 1 or 2 select mode 1
                // only when the parallax file loads; otherwise the mode stays 0.
                if (layer.parallaxMapFrom == 3) {
                    parallaxMode = 3;
                } else if ((layer.parallaxMapFrom == 1 || layer.parallaxMapFrom == 2) && layer.parallaxMapFile != null
                        && (parallaxMapId = this.textureManager.getTextureId(layer.parallaxMapFile)) != 0) {
                    parallaxMode = 1;
                }
                shadowMode = layer.shadowMode;
                dualTexBlendStart = layer.blendStart;
                dualTexBlendEnd = layer.blendEnd;
                shadowSteep = layer.shadowSteep;
                shadowTau = layer.shadowTau;
                shadowSpanningSharpness = layer.shadowSharpness;
                pomHeightScale = layer.heightScale;
            }

            String diffusePath = hasDiffuse ? renderData.texturePaths.get(material.diffuseTextureIndex) : "<none>";
            // DDS status is checked on the albedo texture when there is one, otherwise on the
            // diffuse texture. hasDdsOverride can still set it from the file extension that
            // alphaMapFrom selects.
            int ddsCheckId = albedoMapId != 0 ? albedoMapId : diffuseId;
            boolean isDds = this.textureManager.ddsTextureIds.contains(ddsCheckId);
            if (!isDds && hasDdsOverride(layer, diffusePath)) {
                isDds = true;
            }

            // The fifth argument is a byte offset, indexOffset × 4 for int indices, so index 300
            // starts at byte 1200.
            this.materials.add(new DrawCall(
                i, material.name, diffuseId, material.indexCount, material.indexOffset << 2,
                diffuseR, diffuseG, diffuseB, diffuseA,
                material.specularR, material.specularG, material.specularB, material.specularPower,
                material.ambientR, material.ambientG, material.ambientB,
                toonId, sphereId,
                material.sphereMode,
                pupil, hidePupil, drawEdge, material.edgeR, material.edgeG, material.edgeB, material.edgeA, material.edgeSize,
                isDds, noCull,
                hasPbr, normalMapId,
                DdsLoader.isSrgbTexture(normalMapId),
                packedMapId, roughness, metalness, specular, normalScale,
                smoothnessChannel, metalnessChannel, occlusionChannel,
                albedoMapId, emissiveMapId, DdsLoader.isSrgbTexture(emissiveMapId),
                emissiveIntensity, emissiveScale, smoothnessShadow, customMode, customValue,
                occlusionMapId, occlusionMapChannel, emissiveMode, emissiveBlink,
                parallaxMapId, parallaxMode, customColorR, customColorG, customColorB, customColorMode, customScale,
                shadowMode, dualTexBlendStart, dualTexBlendEnd,
                shadowSteep, shadowTau,
                shadowSpanningSharpness, pomHeightScale
            ));
        }
        // Dropping renderData frees the CPU copy; a later call before the next initGpuBuffers
        // would find no data.
        this.renderData = null;
        long materialsMs = (System.nanoTime() - materialsStartMs) / 1_000_000;
        System.out.printf("[JaltaLix] Materials finalized in %dms (%d materials)%n", materialsMs, this.materials.size());
    }

    /**
     * Per-frame bridge to the pipeline. It refreshes modelScale and ticks the pipeline once per
     * render frame. It then points both VAOs at the pipeline's output buffer or back at vbo, and
     * copies CPU-skinned vertices into vbo when needed. cpuTime records the whole call, including
     * any upload.
     */
    private void syncRenderOutput() {
        long startedAt = System.nanoTime();
        MeshRenderData current = model.getRenderData();
        if (current != null) modelScale = current.scale; // a saved scale takes effect at once
        GraphPipelineManager pmRef = this.pipelineManager;

        // Without an active pipeline there is nothing to sync beyond the scale.
        if (pmRef == null || !pmRef.isActive()) {
            cpuTime = (System.nanoTime() - startedAt) / 1_000_000f;
            return;
        }

        try {
            long pmRenderFrame = CsmClientRuntime.renderFrameSerial();
            // The render frame serial keeps the tick to once per frame, however many times this
            // runs. A tick that returns true asks for a vertex copy only when the output is not
            // GPU-backed.
            if (lastRenderFrame != pmRenderFrame) {
                lastRenderFrame = pmRenderFrame;
                if (pmRef.tick()) {
                    needsVboSync = !pmRef.isRenderOutputGpuBacked();
                }
            }

            // GPU-backed output means the pipeline's own buffer holds the skinned vertices, so no
            // CPU copy is needed.
            boolean renderSkinning = pmRef.isRenderOutputGpuBacked();

            // Repointing needs both VAOs, which exist once the buffers are created.
            if (dirtyFlags.transformChanged && vao != 0 && irisVao != 0) {
                int previousVertexBuffer = activeVbo;
                int renderOutputVbo = pmRef.getRenderOutputVbo();
                // A pipeline that reports no output buffer falls back to vbo.
                if (renderOutputVbo == 0) {
                    renderOutputVbo = vbo;
                }
                if (renderOutputVbo != 0 && renderOutputVbo != activeVbo) {
                    bindVertexBuffer(renderOutputVbo);
                }
                // Moving from another buffer back to vbo under CPU skinning forces a copy on this
                // call, so vbo is refilled before it is drawn.
                if (!renderSkinning && renderOutputVbo == vbo && previousVertexBuffer != 0 && previousVertexBuffer != vbo) {
                    needsVboSync = true;
                }
            }

            // Copies the pipeline's CPU vertex buffer into vbo and clears the request. With
            // GPU-backed output the request is dropped instead and the upload time reads 0.
            if (!renderSkinning && needsVboSync && dirtyFlags.transformChanged && vbo != 0) {
                ByteBuffer vertexBuffer = pmRef.getVertexBuffer();
                uploadData(vertexBuffer);
                needsVboSync = false;
            } else if (renderSkinning) {
                gpuUploadMs = 0f;
                needsVboSync = false;
            }

        } finally {
            cpuTime = (System.nanoTime() - startedAt) / 1_000_000f;
        }
    }

    /**
     * Builds a coarse mesh for shadow draws by snapping vertices to a 3-unit grid, keeping one
     * representative vertex per cell and dropping triangles that collapse. The shadow VAO reuses
     * vbo for positions with a new index buffer, and the method ends by creating the white
     * fallback texture. Both buffers are read with absolute gets from their current positions, so
     * those positions are left unchanged.
     */
    private void buildShadowMesh(ByteBuffer vData, ByteBuffer iData) {
        // The counts come from the remaining bytes: 32 per vertex and 4 per index.
        int vertCount = vData.remaining() / 32;
        int idxCount = iData.remaining() / Integer.BYTES;
        int vBase = vData.position();

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        float[] vx = new float[vertCount], vy = new float[vertCount], vz = new float[vertCount];
        // The first pass records the positions and the bounding box that anchors the grid.
        for (int i = 0; i < vertCount; i++) {
            int off = vBase + (i << 5);
            vx[i] = vData.getFloat(off);
            vy[i] = vData.getFloat(off + 4);
            vz[i] = vData.getFloat(off + 8);
            minX = Math.min(minX, vx[i]); maxX = Math.max(maxX, vx[i]);
            minY = Math.min(minY, vy[i]); maxY = Math.max(maxY, vy[i]);
            minZ = Math.min(minZ, vz[i]); maxZ = Math.max(maxZ, vz[i]);
        }

        // 按 3 单位网格合并顶点，生成简化的阴影网格
        float CS = 3.0f;
        // Cells per axis, at least 1: an X range of 10 gives ceil(10 / 3) = 4 cells.
        int gx = Math.max(1, (int) Math.ceil((maxX - minX) / CS));
        int gy = Math.max(1, (int) Math.ceil((maxY - minY) / CS));
        int gz = Math.max(1, (int) Math.ceil((maxZ - minZ) / CS));

        int[] rep = new int[vertCount];
        java.util.Map<Long, Integer> cellMap = new java.util.HashMap<>(vertCount / 4);
        for (int i = 0; i < vertCount; i++) {
            // The clamp keeps the maximum in the last cell. With an X range of exactly 9 there are
            // 3 cells, and x at the maximum maps to (int) 3 = 3, which is clamped to 2.
            int cx = Math.min((int)((vx[i] - minX) / CS), gx - 1);
            int cy = Math.min((int)((vy[i] - minY) / CS), gy - 1);
            int cz = Math.min((int)((vz[i] - minZ) / CS), gz - 1);
            // The flattened cell id is a long to avoid int overflow on large grids: with gy = 4
            // and gz = 5, cell (1, 2, 3) gives (1·4 + 2)·5 + 3 = 33.
            long key = ((long)cx * gy + cy) * gz + cz;
            Integer existing = cellMap.get(key);
            // The first vertex that lands in a cell becomes its representative, and later vertices
            // in that cell map to it.
            if (existing == null) {
                cellMap.put(key, i);
                rep[i] = i;
            } else {
                rep[i] = existing;
            }
        }

        int iBase = iData.position();
        int validIdxCount = 0;
        int[] validTris = new int[idxCount];
        // Each triangle is remapped to representatives and kept only if all three differ, so a
        // triangle lying within one or two cells is dropped.
        for (int i = 0; i < idxCount; i += 3) {
            int i0 = rep[iData.getInt(iBase + (i << 2))];
            int i1 = rep[iData.getInt(iBase + ((i + 1) << 2))];
            int i2 = rep[iData.getInt(iBase + ((i + 2) << 2))];
            if (i0 != i1 && i1 != i2 && i0 != i2) {
                validTris[validIdxCount++] = i0;
                validTris[validIdxCount++] = i1;
                validTris[validIdxCount++] = i2;
            }
        }

        shadowIndexCount = validIdxCount;
        // The shadow VAO records vbo as its position source; bindVertexBuffer repoints only vao
        // and irisVao.
        shadowVao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(shadowVao);

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);

        shadowIbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, shadowIbo);
        // Off-heap staging buffer for the indices, freed right after the upload.
        IntBuffer ibuf = MemoryUtil.memAllocInt(validIdxCount);
        try {
            ibuf.put(validTris, 0, validIdxCount).flip();
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, ibuf, GL15.GL_STATIC_DRAW);
        } finally {
            MemoryUtil.memFree(ibuf);
        }

        // Slots 0, 2 and 5 use the same offsets as irisVao.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(5, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(5);
        GL30.glBindVertexArray(0);

        System.out.printf("[JaltaLix] Shadow mesh: %d \u2192 %d triangles (cell=%.0f, grid=%dx%dx%d, %d unique cells)%n",
            idxCount / 3, shadowIndexCount / 3, CS, gx, gy, gz, cellMap.size());

        // 1x1 白色纹理，作为缺失纹理的替代
        whiteTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, whiteTexture);
        // A bound pixel unpack buffer would make glTexImage2D read from that buffer instead of the
        // client pointer, so it is unbound for the upload and rebound afterwards.
        int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // Unpack settings are reset so the single 4-byte pixel is read from its start.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        if (pbo != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        ByteBuffer whitePixel = MemoryUtil.memAlloc(4);
        try {
            whitePixel.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).flip();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 1, 1, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, whitePixel);
        } finally {
            MemoryUtil.memFree(whitePixel);
        }
        if (pbo != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
        // The texture has a single level with no mipmaps, and a mipmapped min filter would leave
        // it incomplete; nearest filtering avoids that.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
    }

    private void buildMaterials(MeshRenderData renderData) {
        hasPupilMaterial = false;
        this.textureManager.clear();

        List<?> layers = renderData.layers;

        for (int i = 0; i < renderData.materialSlots.size(); i++) {
            MaterialSlot material = renderData.materialSlots.get(i);

            int diffuseId = 0;
            boolean hasDiffuse = material.diffuseTextureIndex >= 0 && material.diffuseTextureIndex < renderData.texturePaths.size();
            if (hasDiffuse) {
                diffuseId = this.textureManager.getTextureId(renderData.texturePaths.get(material.diffuseTextureIndex));
            }
            int toonId = 0;
            boolean hasToon;
            if (material.toonMode == 1) {
                int sharedIndex = material.toonTextureIndex + 1;
                toonId = sharedIndex >= 0 && sharedIndex < this.textureManager.sharedToonTextures.length
                    ? this.textureManager.sharedToonTextures[sharedIndex] : 0;
                hasToon = toonId != 0;
            } else {
                hasToon = material.toonTextureIndex >= 0 && material.toonTextureIndex < renderData.texturePaths.size();
                if (hasToon) {
                    toonId = this.textureManager.getTextureId(renderData.texturePaths.get(material.toonTextureIndex));
                }
            }
            int sphereId = 0;
            boolean hasSphere = material.sphereTextureIndex >= 0 && material.sphereTextureIndex < renderData.texturePaths.size();
            if (hasSphere) {
                sphereId = this.textureManager.getTextureId(renderData.texturePaths.get(material.sphereTextureIndex));
            }
            if (hasDiffuse && diffuseId == 0) diffuseId = this.whiteTexture;
            if (hasToon && toonId == 0) toonId = this.whiteTexture;
            if (hasSphere && sphereId == 0) sphereId = this.whiteTexture;

            boolean drawEdge = (material.drawFlags & 0x10) != 0;
            boolean noCull = (material.drawFlags & 0x01) != 0;
            boolean pupil = matchesTexturePath(material.memo, "pupil");
            boolean hidePupil = matchesTexturePath(material.memo, "hidePupil");
            hasPupilMaterial |= pupil;

            FxData layer = layers != null && i < layers.size() ? (FxData) layers.get(i) : null;
            boolean hasPbr = false;
            int normalMapId = 0;
            int packedMapId = 0;
            float roughness = 0.5f;
            float metalness = 0f;
            float specular = 1f;
            float normalScale = 1f;
            int smoothnessChannel = 0;
            int metalnessChannel = 1;
            int occlusionChannel = 2;
            int albedoMapId = 0;
            int emissiveMapId = 0;
            float emissiveIntensity = 1f;
            float emissiveScale = 1f;
            float smoothnessShadow = 1f;
            int customMode = 0;
            float customValue = 1f;
            int occlusionMapId = 0;
            int occlusionMapChannel = -1;
            int emissiveMode = 0;
            float emissiveBlink = 0f;
            int parallaxMapId = 0;
            int parallaxMode = 0;
            float customColorR = 1f;
            float customColorG = 1f;
            float customColorB = 1f;
            int customColorMode = 0;
            float customScale = 1f;
            int shadowMode = 0;
            float dualTexBlendStart = 0.7f;
            float dualTexBlendEnd = 0.85f;
            float shadowSteep = 0.45f;
            float shadowTau = 0.5f;
            float shadowSpanningSharpness = 3.0f;
            float pomHeightScale = 0.0f;

            float diffuseR = material.diffuseR;
            float diffuseG = material.diffuseG;
            float diffuseB = material.diffuseB;
            float diffuseA = material.diffuseA;
            if (layer != null) {
                hasPbr = true;
                normalScale = layer.normalScale;
                roughness = 1.0f - layer.smoothness;
                metalness = layer.metalness;
                specular = layer.specular;
                smoothnessChannel = layer.smoothnessChannel;
                metalnessChannel = layer.metalnessChannel;
                occlusionChannel = layer.occlusionChannel;
                if (layer.normalMap != null) {
                    normalMapId = this.textureManager.getTextureId(layer.normalMap);
                }
                if (normalMapId == 0) {
                    normalScale = 0.0f;
                }
                if (layer.packedMap != null) {
                    packedMapId = this.textureManager.getTextureId(layer.packedMap);
                }
                if (packedMapId == 0) {
                    smoothnessChannel = -1;
                    metalnessChannel = -1;
                    occlusionChannel = -1;
                }
                if (layer.albedoMapFrom == 0) {
                    albedoMapId = this.whiteTexture;
                } else if (layer.albedoMapFile != null) {
                    albedoMapId = this.textureManager.getTextureId(layer.albedoMapFile);
                }
                if (!layer.applyDiffuse) {
                    diffuseR = 1.0f;
                    diffuseG = 1.0f;
                    diffuseB = 1.0f;
                }

                if (layer.albedoApplyScale == 1) {
                    diffuseR *= layer.albedoR;
                    diffuseG *= layer.albedoG;
                    diffuseB *= layer.albedoB;
                } else if (layer.albedoApplyScale == 2 && DebugLog.addOnceKey("pbr_albedo_pow_" + i)) {
                    System.out.printf("[JaltaLix] PBR mat[%d] '%s': ALBEDO_MAP_APPLY_SCALE=2 not yet modeled exactly; using multiply fallback%n",
                        i, material.name);
                    diffuseR *= layer.albedoR;
                    diffuseG *= layer.albedoG;
                    diffuseB *= layer.albedoB;
                }
                if (layer.alphaMapFrom == 0) {
                    diffuseA = layer.alpha;
                }
                if (layer.emissiveMap != null) {
                    emissiveMapId = this.textureManager.getTextureId(layer.emissiveMap);
                }
                if (emissiveMapId == 0) {
                    emissiveIntensity = 0.0f;
                } else {
                    emissiveIntensity = layer.emissiveIntensity;
                }
                emissiveScale = layer.emissiveScale;
                if (layer.occlusionMap != null && (occlusionMapId = this.textureManager.getTextureId(layer.occlusionMap)) != 0) {
                    occlusionMapChannel = layer.occlusionChannel;
                    occlusionChannel = -1;
                }
                smoothnessShadow = layer.applySmoothness ? layer.smoothness : 1.0f;
                customMode = layer.customMode;
                customValue = layer.customValue;
                emissiveMode = layer.emissiveMode;
                emissiveBlink = layer.emissiveBlink;
                customColorR = layer.customColorR;
                customColorG = layer.customColorG;
                customColorB = layer.customColorB;
                customColorMode = layer.customColorMode;
                customScale = layer.customScale;
                if (layer.parallaxMapFrom == 3) {
                    parallaxMode = 3;
                } else if ((layer.parallaxMapFrom == 1 || layer.parallaxMapFrom == 2) && layer.parallaxMapFile != null
                        && (parallaxMapId = this.textureManager.getTextureId(layer.parallaxMapFile)) != 0) {
                    parallaxMode = 1;
                }
                shadowMode = layer.shadowMode;
                dualTexBlendStart = layer.blendStart;
                dualTexBlendEnd = layer.blendEnd;
                shadowSteep = layer.shadowSteep;
                shadowTau = layer.shadowTau;
                shadowSpanningSharpness = layer.shadowSharpness;
                pomHeightScale = layer.heightScale;
            }

            String diffusePath = hasDiffuse ? renderData.texturePaths.get(material.diffuseTextureIndex) : "<none>";
            int ddsCheckId = albedoMapId != 0 ? albedoMapId : diffuseId;
            boolean isDds = this.textureManager.ddsTextureIds.contains(ddsCheckId);
            if (!isDds && hasDdsOverride(layer, diffusePath)) {
                isDds = true;
            }

            this.materials.add(new DrawCall(
                i, material.name, diffuseId, material.indexCount, material.indexOffset << 2,
                diffuseR, diffuseG, diffuseB, diffuseA,
                material.specularR, material.specularG, material.specularB, material.specularPower,
                material.ambientR, material.ambientG, material.ambientB,
                toonId, sphereId,
                material.sphereMode,
                pupil, hidePupil, drawEdge, material.edgeR, material.edgeG, material.edgeB, material.edgeA, material.edgeSize,
                isDds, noCull,
                hasPbr, normalMapId,
                DdsLoader.isSrgbTexture(normalMapId),
                packedMapId, roughness, metalness, specular, normalScale,
                smoothnessChannel, metalnessChannel, occlusionChannel,
                albedoMapId, emissiveMapId, DdsLoader.isSrgbTexture(emissiveMapId),
                emissiveIntensity, emissiveScale, smoothnessShadow, customMode, customValue,
                occlusionMapId, occlusionMapChannel, emissiveMode, emissiveBlink,
                parallaxMapId, parallaxMode, customColorR, customColorG, customColorB, customColorMode, customScale,
                shadowMode, dualTexBlendStart, dualTexBlendEnd,
                shadowSteep, shadowTau,
                shadowSpanningSharpness, pomHeightScale
            ));
        }
    }

    /**
     * True when the text contains a slash followed by the needle, ignoring case, so Eyes/PUPIL_L
     * matches pupil. Null or blank text, or a blank needle, never matches.
     */
    private static boolean matchesTexturePath(String texturePath, String needle) {
        if (texturePath == null || texturePath.isBlank() || needle.isBlank()) {
            return false;
        }
        return texturePath.toLowerCase(Locale.ROOT).contains("/" + needle.toLowerCase(Locale.ROOT));
    }

    /**
     * The DDS hint depends on alphaMapFrom: 1 checks the layer's albedo file and 3 checks the
     * diffuse path. Any other value, or no layer, gives false.
     */
    private static boolean hasDdsOverride(FxData layer, String diffusePath) {
        if (layer == null) {
            return false;
        }
        return switch (layer.alphaMapFrom) {
            case 1 -> isDdsPath(layer.albedoMapFile);
            case 3 -> isDdsPath(diffusePath);
            default -> false;
        };
    }

    /**
     * Case-insensitive .dds suffix test; null is not a DDS path.
     */
    private static boolean isDdsPath(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".dds");
    }

    /**
     * Writes vertex bytes into vbo from offset 0. If draws currently read another buffer, both
     * VAOs are first pointed back at vbo so the new data is what gets drawn. data must fit within
     * the size vbo was created with in initGpuBuffers.
     */
    @Override
    public void uploadData(ByteBuffer data) {
        long uploadStart = System.nanoTime();
        if (activeVbo != 0 && activeVbo != vbo) {
            bindVertexBuffer(vbo);
        }
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, data);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        gpuUploadMs = (System.nanoTime() - uploadStart) / 1_000_000f;
        logUploadDebug(data);
    }

    /**
     * Points both VAOs at a buffer supplied from outside; 0 or the current buffer changes nothing.
     * No copy happens, so the upload time reads 0.
     */
    @Override
    public void useVertexBuffer(int vertBuffer) {
        if (vertBuffer != 0 && vertBuffer != activeVbo) {
            bindVertexBuffer(vertBuffer);
        }
        gpuUploadMs = 0f;
    }

    /**
     * Prints one debug line on every intervalFrames-th upload while UV debugging is on; with an
     * interval of 60, calls 0, 60 and 120 print. frameCounter counts uploads seen while enabled,
     * not rendered frames.
     */
    private void logUploadDebug(ByteBuffer data) {
        if (!UvDebugLog.isEnabled()) {
            return;
        }
        long diagFrame = frameCounter++;
        if (diagFrame % UvDebugLog.intervalFrames() != 0) {
            return;
        }

        long renderFrame = CsmClientRuntime.renderFrameSerial();
        GraphPipelineManager.StateSnapshot snapshot = pipelineManager != null
            ? pipelineManager.getRenderStateSnapshot()
            : GraphPipelineManager.StateSnapshot.EMPTY;
        UvDebugLog.Summary summary = UvDebugLog.summarize(data, vao);
        System.out.printf(Locale.ROOT,
            "[JaltaLix][UVDBG][upload] renderFrame=%d pipeline=%s vbo=%d activeVbo=%d pending=%s summary=%s%n",
            renderFrame,
            snapshot.pipeline,
            vbo,
            activeVbo,
            needsVboSync,
            summary.describe());
    }

    /**
     * Re-issues the attribute pointers of both VAOs, because each pointer keeps the buffer that
     * was bound when it was set; changing only the array-buffer binding would not move them.
     * irisVao keeps slots 8 and 9 on normalVbo. Does nothing when given 0 or until both VAOs
     * exist.
     */
    private void bindVertexBuffer(int vertBuffer) {
        if (vertBuffer == 0 || vao == 0 || irisVao == 0) {
            return;
        }

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertBuffer);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);
        GL20.glEnableVertexAttribArray(2);
        GL30.glBindVertexArray(0);

        GL30.glBindVertexArray(irisVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertBuffer);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(5, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(5);

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, normalVbo);
        GL20.glVertexAttribPointer(8, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(8);
        GL20.glVertexAttribPointer(9, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(9);
        GL30.glBindVertexArray(0);

        activeVbo = vertBuffer;
    }

    /**
     * Frees what the renderer created: attachment state, solver and bone cache, physics debug GL
     * objects, projector, pipeline GPU resources held for the render thread, the vanilla
     * renderers, uniform buffers, the texture manager if owned, shaders, then VAOs, buffers and
     * the white texture. Each GL id is zeroed after deletion, so a repeated call skips it.
     */
    @Override
    public void dispose() {
        if (attachmentState != null) {
            attachmentState.shadowPass.reset();
            attachmentState.parts.clear();
            attachmentState = null;
        }
        equipmentSolver.release();
        equipmentBoneCache.release();
        if (debugDrawer != null) {
            PhysicsDebugDrawer drawer = debugDrawer;
            if (drawer.lineRenderer != null) {
                PhysicsDebugRenderer lines = drawer.lineRenderer;
                if (lines.vao != 0) {
                    GL30.glDeleteVertexArrays(lines.vao);
                    lines.vao = 0;
                }
                if (lines.vbo != 0) {
                    GL30.glDeleteBuffers(lines.vbo);
                    lines.vbo = 0;
                }
                if (lines.vertexData != null) {
                    MemoryUtil.memFree(lines.vertexData);
                    lines.vertexData = null;
                }
                lines.bufferCapacity = 0;
                lines.bufferBytes = 0;
                if (lines.program != 0) {
                    GL30.glDeleteProgram(lines.program);
                    lines.program = 0;
                }
                lines.ready = false;
                drawer.lineRenderer = null;
            }
            drawer.lastDebugFrameId = Integer.MIN_VALUE;
            drawer.lastTrajectoryFrameId = Integer.MIN_VALUE;
            drawer.debugData = null;
            drawer.debugSource = null;
            drawer.trajectoryData = null;
            drawer.trajectorySource = null;
            debugDrawer = null;
        }
        screenProjector.reset();
        if (pipelineManager != null) {
            pipelineManager.releaseRenderThreadGpuResources();
        }
        if (attachmentRenderer != null) {
            attachmentRenderer.destroy();
            attachmentRenderer = null;
        }
        if (shadowRenderer != null) {
            shadowRenderer.destroy();
            shadowRenderer = null;
        }
        shadowSnapshot = null;
        irisBasicRenderer = null;
        irisPbrRenderer = null;
        iris2Renderer = null;
        if (uboManager != null) {
            // deleteBuffers is static on UniformBufferManager and is not tied to this instance.
            UniformBufferManager.deleteBuffers();
            uboManager = null;
        }
        // A manager passed in with ownsState false is only dropped, not released, and ownership
        // returns to the default true for the next one.
        if (textureManager != null) {
            if (ownsTextureManager) {
                textureManager.release();
            }
            textureManager = null;
            ownsTextureManager = true;
        }
        shaderApi.resetShaders();
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        if (irisVao != 0) { GL30.glDeleteVertexArrays(irisVao); irisVao = 0; }
        if (shadowVao != 0) { GL30.glDeleteVertexArrays(shadowVao); shadowVao = 0; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (normalVbo != 0) { GL15.glDeleteBuffers(normalVbo); normalVbo = 0; }
        if (ibo != 0) { GL15.glDeleteBuffers(ibo); ibo = 0; }
        if (shadowIbo != 0) { GL15.glDeleteBuffers(shadowIbo); shadowIbo = 0; }
        if (whiteTexture != 0) { GL11.glDeleteTextures(whiteTexture); whiteTexture = 0; }
        materials.clear();
        hasPupilMaterial = false;
        // Clearing the flags lets onInit or uploadStep load the model again from the start.
        dirtyFlags.positionsChanged = false;
        dirtyFlags.transformChanged = false;
        dirtyFlags.colorsChanged = false;
        activeVbo = 0;
    }

    @Override
    public int getVao() {
        return vao;
    }

    @Override
    public int getIrisVao() {
        return irisVao;
    }

    @Override
    public int getShadowVao() {
        return shadowVao;
    }

    @Override
    public int getShadowIndexCount() {
        return shadowIndexCount;
    }

    private float getCpuTimeMs() {
        return cpuTime;
    }

    private float getGpuUploadMs() {
        return gpuUploadMs;
    }

    private float getPrevAvatarMs() {
        return prevAvatarMs;
    }

    private float getPrevAttachMs() {
        return prevAttachMs;
    }

    private float getPrevPrepMs() {
        return prevPrepMs;
    }

    private float getPrevDrawMs() {
        return prevDrawMs;
    }

    private float getPrevDebugMs() {
        return prevDebugMs;
    }

    private int getPrevSampleCount() {
        return prevSampleCount;
    }

    @Override
    public int getWhiteTextureId() {
        return whiteTexture;
    }

    @Override
    public float getModelScale() {
        return modelScale;
    }

    @Override
    public float getDefaultScale() {
        return modelScale;
    }

    /**
     * Falls back to vbo while activeVbo is 0; after dispose both are 0.
     */
    @Override
    public int getActiveVbo() {
        return activeVbo != 0 ? activeVbo : vbo;
    }

    @Override
    public List<DrawCall> getMaterials() {
        return materials;
    }

    @Override
    public boolean hasPupilMaterial() {
        return hasPupilMaterial;
    }

    @Override
    public AttachmentWorld getTextureManager() {
        return textureManager;
    }

    /**
     * cpuTime and gpuUploadMs are the most recent values; the rest come from the last complete
     * render frame, as moved there by updateTime.
     */
    @Override
    public void onEvent(RenderEvent event) {
        event.cpuTime = cpuTime;
        event.gpuTime = gpuUploadMs;
        event.avatarMs = prevAvatarMs;
        event.attachMs = prevAttachMs;
        event.prepMs = prevPrepMs;
        event.drawMs = prevDrawMs;
        event.debugMs = prevDebugMs;
        event.sampleCount = prevSampleCount;
    }

    @Override
    public boolean isReloading() {
        return false;
    }

    @Override
    public int getCullDistance() {
        return 0;
    }

    private int getSpareA() {
        return 0;
    }

    private int getSpareB() {
        return 0;
    }

    @Override
    public float getBias() {
        return 0f;
    }

    @Override
    public int getSlotCount() {
        return 0;
    }

    @Override
    public int getSampleLevel() {
        return 0;
    }

    @Override
    public int getLodCount() {
        return 0;
    }

    @Override
    public int getTextureCount() {
        return 0;
    }

    @Override
    public int getLightLimit() {
        return 0;
    }

    private float getSpareFloat() {
        return 0f;
    }

    @Override
    public Vector3f getSunDirection() {
        return new Vector3f();
    }

    @Override
    public Vector3f getMoonDirection() {
        return new Vector3f();
    }

    @Override
    public Vector3f getUpDirection() {
        return new Vector3f();
    }

    /**
     * The matrix is ignored; the status string only mirrors whether rain is enabled.
     */
    @Override
    public void updateRainStatus(Matrix4f modelMatrix) {
        if (!CsmRainRuntimeState.isRainEnabled()) {
            CsmRainRuntimeState.setRuntimeStatus("Off");
            return;
        }
        CsmRainRuntimeState.setRuntimeStatus("On");
    }

    private boolean isSpareFlag() {
        return false;
    }

    private boolean isSpareFlag2() {
        return false;
    }

    private int getSpareC() {
        return 0;
    }

    private Path getSparePath() {
        return null;
    }

    @Override
    public List<AttachmentSolver.ModelLayer> getPassList() {
        return equipmentSolver.preparedResults;
    }

    /**
     * Lets callers sync pipeline output before rendering; the per-frame tick guard keeps a later
     * sync in renderLayer from ticking again.
     */
    @Override
    public void prepareFrame() {
        syncRenderOutput();
    }

    /** 懒创建 shadow pass 的独立 VanillaRenderer 实例。 */
    private void ensureShadowRenderer() {
        // Created on first use with its own snapshot, so off-screen draw parameters stay out of
        // the fields the main renderers read.
        if (shadowRenderer != null) return;
        shadowSnapshot = new RenderStateSnapshot(this);
        shadowRenderer = new VanillaRenderer(shadowSnapshot);
        shadowRenderer.init();
    }

    /**
     * Shared path of every off-screen draw. It needs a finished upload and both matrices, then
     * fills the snapshot, draws through shadowRenderer and clears the snapshot even if drawing
     * throws. Returns false when skipped and true once the draw has run. isModel is passed on to
     * drawModel as its last argument.
     */
    private boolean drawShadowInternal(int x, int y, int width, int height,
                                       Matrix4f view, Matrix4f projection, boolean isModel,
                                       int targetFbo, Matrix4f modelMatrix,
                                       float shadowAlpha, boolean packActive, boolean ready) {
        if (!dirtyFlags.positionsChanged || view == null || projection == null) return false;

        ensureShadowRenderer();
        int texId = whiteTexture;
        // The white texture is the texture given to drawModel; 0 means buffers were never created
        // or were disposed.
        if (texId <= 0) return false;

        // 未指定目标 FBO 时回落到主场景 FBO
        int fbo = targetFbo > 0 ? targetFbo : CsmSceneFboProvider.mainSceneFboWithDepth();

        // The snapshot holds the resolved framebuffer, so a targetFbo of 0 or less draws into the
        // main scene framebuffer with depth.
        shadowSnapshot.update(fbo, projection, modelMatrix, shadowAlpha, packActive, ready);
        try {
            if (isModel) {
                shadowRenderer.drawModel(x, y, width, height, texId,
                        view, projection, true);
            } else {
                shadowRenderer.drawModel(x, y, width, height, texId,
                        view, projection, false);
            }
        } finally {
            shadowSnapshot.clear();
        }
        return true;
    }

    /**
     * Builds a lookAt view for a preview. The quaternion gives the view direction and up vector,
     * and the target sits at centerY plus the pan offsets scaled by scale. The eye sits distance
     * away along the rotated +Z axis, so with the identity rotation and no offsets the eye is at
     * (0, centerY, distance) looking at (0, centerY, 0).
     */
    private static Matrix4f buildModelView(float qw, float qx, float qy, float qz,
                                           float offsetX, float offsetY, float centerY,
                                           float distance, float scale, boolean orbit) {
        // Arguments arrive w first while Quaternionf takes w last; normalizing turns a non-unit
        // input into a pure rotation.
        Quaternionf rotation = new Quaternionf(qx, qy, qz, qw).normalize();
        Vector3f viewUp = rotation.transform(new Vector3f(0, 1, 0));
        Vector3f target = new Vector3f(0, centerY, 0);
        if (orbit) {
            // In orbit mode the pan follows the rotated right and up axes, so it moves with the
            // view; otherwise it moves along world X and Y.
            target.fma(offsetX * scale, rotation.transform(new Vector3f(1, 0, 0))).fma(offsetY * scale, viewUp);
        } else {
            target.add(offsetX * scale, offsetY * scale, 0);
        }
        Vector3f eyeOffsetInScene = rotation.transform(new Vector3f(0, 0, distance));
        Vector3f eyePos = new Vector3f(target).add(eyeOffsetInScene);
        return new Matrix4f().lookAt(eyePos, target, viewUp);
    }

    /** 旋转矩阵：translate(center) × Y<yaw+180> × X<pitch> × translate(-center)。 */
    private static Matrix4f buildRotatedMatrix(float ry, float rx, float center, Matrix4f modelMatrix) {
        // modelMatrix multiplies on the right, so it applies to vertices before the pivot
        // rotation. Even ry 0 turns the model 180° about the vertical axis through the center
        // height.
        Matrix4f m = new Matrix4f()
            .translate(0, center, 0)
            .rotateY((float) Math.toRadians(ry + 180))
            .rotateX((float) Math.toRadians(rx))
            .translate(0, -center, 0);
        if (modelMatrix != null) m.mul(modelMatrix);
        return m;
    }

    /**
     * Uses the model's own center and height for the framing.
     */
    @Override
    public void drawModelPart(int x, int y, int width, int height,
                              float renderYawOffset, float headPitch) {
        drawModelPart(x, y, width, height,
                renderYawOffset, headPitch, model.getCenterY(), model.getHeight());
    }

    /**
     * Frames the whole model at a fixed 30° vertical field of view, rotated by the given yaw and
     * pitch about its center height. Returns silently until the upload has finished. shouldRender
     * is passed as the snapshot's packActive flag.
     */
    @Override
    public void drawModelPart(int x, int y, int width, int height,
                              float renderYawOffset, float headPitch,
                              float centerHeight, float modelHeight) {
        if (!dirtyFlags.positionsChanged) return;

        // The camera sits at the center height, scaled like the model, and looks along −Z at the
        // same height.
        float camY = centerHeight * modelScale;
        // This is the distance at which 0.86 × height fills half the view: height 20 and scale 0.1
        // give 1.72 / tan 15° ≈ 1.72 / 0.268 ≈ 6.42.
        float camDist = modelHeight * 0.86f * modelScale / (float) Math.tan(Math.toRadians(15.0));

        Matrix4f cpuModelView = new Matrix4f().lookAt(0, camY, camDist, 0, camY, 0, 0, 1, 0);
        // 30° vertical field of view, near 0.1 and far 100, with depth mapped to [0, 1]; Math.max
        // keeps a zero height from dividing by zero.
        Matrix4f projMat = new Matrix4f().perspective((float) Math.toRadians(30.0),
            (float) width / Math.max(1, height), 0.1f, 100f, true);

        drawShadowInternal(x, y, width, height,
            cpuModelView, projMat, true,
            targetFramebuffer,
            buildRotatedMatrix(renderYawOffset, headPitch, centerHeight, modelMatrix),
            shadowAlpha, shouldRender, ready);
    }

    /**
     * Preview with a caller-controlled rotation and pan from buildModelView; centerY, viewHeight
     * and the offsets are in model units and scaled by modelScale. Draws as a model pass, while
     * drawBoxOverlay passes false.
     */
    @Override
    public void drawBox(int x, int y, int width, int height,
                        float qw, float qx, float qy, float qz,
                        float offsetX, float offsetY, float centerY, float viewHeight,
                        boolean orbit) {
        if (!dirtyFlags.positionsChanged) return;

        Matrix4f cpuModelView = buildModelView(qw, qx, qy, qz,
            offsetX, offsetY, centerY * modelScale,
            viewHeight * 0.86f * modelScale / (float) Math.tan(Math.toRadians(15.0)), modelScale, orbit);
        Matrix4f projMat = new Matrix4f().perspective((float) Math.toRadians(30.0),
            (float) width / Math.max(1, height), 0.1f, 100f, true);

        drawShadowInternal(x, y, width, height,
            cpuModelView, projMat, true,
            targetFramebuffer,
            modelMatrix, shadowAlpha, shouldRender, ready);
    }

    /**
     * Same framing as drawBox, but the draw is flagged as not a model pass.
     */
    @Override
    public void drawBoxOverlay(int x, int y, int width, int height,
                               float qw, float qx, float qy, float qz,
                               float offsetX, float offsetY, float centerY, float viewHeight,
                               boolean orbit) {
        if (!dirtyFlags.positionsChanged) return;

        Matrix4f cpuModelView = buildModelView(qw, qx, qy, qz,
            offsetX, offsetY, centerY * modelScale,
            viewHeight * 0.86f * modelScale / (float) Math.tan(Math.toRadians(15.0)), modelScale, orbit);
        Matrix4f projMat = new Matrix4f().perspective((float) Math.toRadians(30.0),
            (float) width / Math.max(1, height), 0.1f, 100f, true);

        drawShadowInternal(x, y, width, height,
            cpuModelView, projMat, false,
            targetFramebuffer,
            modelMatrix, shadowAlpha, shouldRender, ready);
    }

    /**
     * Variant with caller-built matrices. The upload check and the null checks on the matrices
     * happen in drawShadowInternal.
     */
    @Override
    public void drawModelPart(int x, int y, int width, int height,
                              Matrix4f view, Matrix4f projection) {
        drawShadowInternal(x, y, width, height,
            view, projection, true,
            targetFramebuffer,
            modelMatrix, shadowAlpha, shouldRender, ready);
    }

    @Override
    public void drawModelPartOverlay(int x, int y, int width, int height,
                                     Matrix4f view, Matrix4f projection) {
        drawShadowInternal(x, y, width, height,
            view, projection, false,
            targetFramebuffer,
            modelMatrix, shadowAlpha, shouldRender, ready);
    }

    /**
     * Draws an overlay pass with the caller's matrices into targetFbo, with no model matrix, zero
     * alpha and both flags false, and reports whether it drew.
     */
    @Override
    public boolean shouldRenderPart(int width, int height, int targetFbo,
                                    Matrix4f view, Matrix4f projection) {
        return drawShadowInternal(0, 0, width, height,
            view, projection, false, targetFbo, null, 0, false, false);
    }

    /**
     * Item preview drawn by the vanilla renderer. It is skipped until the upload finishes, when
     * that renderer is missing, or when item.method_7960() is true. attachmentState is created on
     * first use and kept until dispose.
     */
    @Override
    public void drawItem(int x, int y, int width, int height,
                         float qw, float qx, float qy, float qz,
                         float offsetX, float offsetY, float centerY, float viewHeight,
                         boolean orbit,
                         class_1799 item, long vanillaLight, long worldTime, String contentSignature) {
        if (!dirtyFlags.positionsChanged || attachmentRenderer == null || item.method_7960()) return;

        if (attachmentState == null) attachmentState = new AttachmentRenderState();

        attachmentRenderer.drawItem(x, y, width, height,
            qw, qx, qy, qz, offsetX, offsetY, centerY, viewHeight, orbit,
            item, attachmentState, modelScale, vanillaLight, worldTime, contentSignature);
    }

    /**
     * Unlike drawItem, the draw also needs nonzero vanillaLight and worldTime; with either at 0
     * the call only creates attachmentState.
     */
    @Override
    public void drawItemTransformed(int x, int y, int width, int height,
                                    Matrix4f view, Matrix4f projection,
                                    class_1799 item,
                                    long vanillaLight, long worldTime, String contentSignature) {
        if (!dirtyFlags.positionsChanged || attachmentRenderer == null || item.method_7960()) return;

        if (attachmentState == null) attachmentState = new AttachmentRenderState();

        if (!item.method_7960() && attachmentState != null && vanillaLight != 0L && worldTime != 0L) {
            attachmentRenderer.drawItemTransformed(x, y, width, height,
                view, projection,
                item, attachmentState, modelScale,
                vanillaLight, worldTime, contentSignature);
        }
    }

    /**
     * Draws physics debug lines and trajectory data published by the pipeline into the main scene
     * framebuffer while the client debug hooks are open. The GL line renderer is built lazily on
     * the first frame with data. The previous framebuffer, program and VAO, and the blend and
     * depth-test enables, are restored in finally.
     */
    private void drawPhysicsDebug(Quaternionf headRotation, float originX, float originY, float originZ) {
        if (!CsmClientDebugHooksAccess.hooks().isOpen()) return;
        if (debugDrawer == null) debugDrawer = new PhysicsDebugDrawer();
        PhysicsDebugDrawer drawer = debugDrawer;
        GraphPipelineManager manager = pipelineManager;
        Matrix4f projection = getProjection();
        if (manager == null || projection == null) return;
        FrameContext frameContext = manager.getFrameContext();
        if (frameContext == null) return;

        // The frame id defaults to −1 when missing; both decodes use it, and the second is flagged
        // as trajectory data.
        int frameId = frameContext.get("physicsDebugFrameId", Integer.valueOf(-1));
        DebugDrawCache debugDraw = drawer.decode(frameContext.get("debugDraw"), frameId, false);
        DebugDrawCache trajectoryDraw = drawer.decode(frameContext.get("trajectoryDraw"), frameId, true);
        boolean drawDebug = debugDraw != null && debugDraw.hasData();
        boolean drawTrajectory = trajectoryDraw != null && trajectoryDraw.hasData();
        // With nothing to draw, no GL state is touched and no line renderer is created.
        if (!drawDebug && !drawTrajectory) return;

        if (drawer.lineRenderer == null) {
            drawer.lineRenderer = new PhysicsDebugRenderer();
            PhysicsDebugRenderer lines = drawer.lineRenderer;
            // The shader subtracts uCameraOffset from each position before view and projection,
            // and passes the per-vertex color through. Vertices are 28 bytes: three position
            // floats followed by four color floats.
            lines.program = PhysicsDebugRenderer.compileProgram("#version 330 core\nlayout(location = 0) in vec3 aPos;\nlayout(location = 1) in vec4 aColor;\nuniform mat4 uView;\nuniform mat4 uProj;\nuniform float uPointSize;\nuniform vec3 uCameraOffset;\nout vec4 vColor;\nvoid main() {\n    gl_Position = uProj * uView * vec4(aPos - uCameraOffset, 1.0);\n    vColor = aColor;\n    gl_PointSize = uPointSize;\n}\n",
                    "#version 330 core\nin vec4 vColor;\nout vec4 FragColor;\nvoid main() {\n    FragColor = vColor;\n}\n");
            // A failed compile drops the renderer, so the next call tries again.
            if (lines.program == 0) {
                drawer.lineRenderer = null;
                return;
            }
            lines.viewUniform = GL30.glGetUniformLocation(lines.program, "uView");
            lines.projUniform = GL30.glGetUniformLocation(lines.program, "uProj");
            lines.pointSizeUniform = GL30.glGetUniformLocation(lines.program, "uPointSize");
            lines.cameraOffsetUniform = GL30.glGetUniformLocation(lines.program, "uCameraOffset");
            lines.vao = GL30.glGenVertexArrays();
            lines.vbo = GL30.glGenBuffers();
            GL30.glBindVertexArray(lines.vao);
            GL30.glBindBuffer(GL15.GL_ARRAY_BUFFER, lines.vbo);
            // The buffer starts with zero-size storage.
            GL30.glBufferData(GL15.GL_ARRAY_BUFFER, 0L, GL15.GL_STREAM_DRAW);
            GL30.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 28, 0L);
            GL30.glEnableVertexAttribArray(0);
            GL30.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, 28, 12L);
            GL30.glEnableVertexAttribArray(1);
            GL30.glBindVertexArray(0);
            lines.ready = true;
            System.out.println("[JaltaLix] PhysicsDebugRenderer initialized");
        }

        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        int previousFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // Conjugating the head rotation inverts it, giving a rotation-only view; the translation
        // comes from the offsets passed to render.
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(headRotation).conjugate());
        try {
            // A main scene framebuffer id of 0 or less leaves the current binding in place.
            int mainSceneFbo = CsmSceneFboProvider.mainSceneFbo();
            if (mainSceneFbo > 0) {
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainSceneFbo);
            }
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            if (drawDebug) {
                drawer.lineRenderer.render(debugDraw, view, projection, -originX, -originY, -originZ);
            }
            // Trajectory lines use the same origin offset, shifted by the pipeline's simulation
            // position when that array has at least three values.
            if (drawTrajectory) {
                float offsetX = -originX;
                float offsetY = -originY;
                float offsetZ = -originZ;
                float[] trajectorySimPos = manager.getTrajectorySimPos();
                if (trajectorySimPos != null && trajectorySimPos.length >= 3) {
                    offsetX += trajectorySimPos[0];
                    offsetY += trajectorySimPos[1];
                    offsetZ += trajectorySimPos[2];
                }
                drawer.lineRenderer.render(trajectoryDraw, view, projection, offsetX, offsetY, offsetZ);
            }
        } finally {
            // Blend and depth test are disabled again only if they were off before; if they were
            // on, they stay on.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previousFbo);
            GL20.glUseProgram(previousProgram);
            GL30.glBindVertexArray(previousVao);
            if (!blendEnabled) {
                GL11.glDisable(GL11.GL_BLEND);
            }
            if (!depthEnabled) {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
        }
    }

    /**
     * Chooses the hand projection during an equipment pass and the gameplay projection otherwise.
     */
    @Override
    public Matrix4f getProjection() {
        return buildProjection(class_310.method_1551(), equipmentPass);
    }

    @Override
    public boolean isModelPass() {
        return !equipmentPass;
    }

    /**
     * Gameplay projection: a playback projection from GameplayCameraHooks wins when it is
     * non-null. Otherwise the projection from mc.field_1773 for the current field of view gets the
     * bobbing and sway transforms.
     */
    private static Matrix4f buildProjection(class_310 mc, boolean equipmentPass) {
        if (equipmentPass) return buildPerspectiveMatrix(mc);
        class_4184 gameCamera = mc.field_1773.method_19418();
        // deltaTick comes from the camera when one exists, otherwise from mc.method_61966().
        float deltaTick = gameCamera != null ? gameCamera.method_55437()
            : mc.method_61966().method_60637(true);
        Matrix4f projection = GameplayCameraHooks.resolveGameplayPlaybackProjection(mc, mc.method_1560(), deltaTick);
        if (projection != null) {
            return projection;
        }
        float baseFov = GameRendererFovAccess.getFov(mc.field_1773, gameCamera, deltaTick, true);
        return applyCameraTransform(mc, mc.field_1773.method_22973(baseFov), deltaTick);
    }

    /** 仅投影矩阵（不含视图摇晃）。 */
    private static Matrix4f buildPerspectiveMatrix(class_310 mc) {
        class_4184 gameCamera = mc.field_1773.method_19418();
        float deltaTick = gameCamera != null
            ? gameCamera.method_55437()
            : mc.method_61966().method_60637(true);
        float baseFov = GameRendererFovAccess.getFov(mc.field_1773, gameCamera, deltaTick, false);
        float aspect = (float) mc.method_22683().method_4489()
            / mc.method_22683().method_4506();
        // The field of view arrives in degrees and 0.017453292 converts it to radians, so 70°
        // becomes about 1.2217. Near is 0.05, far is 100, with JOML's default depth range.
        return new Matrix4f().perspective(baseFov * 0.017453292f, aspect, 0.05f, 100.0f);
    }

    /**
     * Bobbing is applied first, then sway, on a fresh stack whose matrix is right-multiplied into
     * projection. JOML's mul changes and returns the same projection object.
     */
    private static Matrix4f applyCameraTransform(class_310 mc, Matrix4f projection, float deltaTick) {
        class_4587 cameraStack = new class_4587();
        applyBobbing(cameraStack, mc, deltaTick);
        applyHeldSway(cameraStack, mc, deltaTick);
        return projection.mul(new Matrix4f(cameraStack.method_23760().method_23761()));
    }

    /**
     * Skipped when mc.field_1690 is null, when its option check fails, or when the camera entity
     * is not a class_742. Otherwise it translates by terms in swingProgress·π scaled by diff (×0.5
     * sideways, negative magnitude downward) and adds two rotations of 3× and 5× such terms.
     */
    private static void applyHeldSway(class_4587 matrices, class_310 mc, float deltaTick) {
        if (mc.field_1690 == null || !mc.field_1690.method_42448().method_41753()) return;
        if (!(mc.method_1560() instanceof class_742 player)) return;

        float swingProgress = player.method_74192().method_74205(deltaTick);
        float diff = player.method_74192().method_74204(deltaTick);
        matrices.method_46416(class_3532.method_15374(swingProgress * 3.1415927f) * diff * 0.5f,
            -Math.abs(class_3532.method_15362(swingProgress * 3.1415927f) * diff), 0.0f);

        matrices.method_22907(class_7833.field_40718.rotationDegrees(class_3532.method_15374(swingProgress * 3.1415927f) * diff * 3.0f));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(Math.abs(class_3532.method_15362(swingProgress * 3.1415927f - 0.2f) * diff) * 5.0f));
    }

    /**
     * Adds camera rolls for a class_1309 camera entity. A death-style roll is added when
     * entity.method_29504() is true. Then, while field_6235 − deltaTick is not negative, a swing
     * rotation is applied about an axis turned by method_48157().
     */
    private static void applyBobbing(class_4587 matrices, class_310 mc, float deltaTick) {
        class_1297 cameraEntity = mc.method_1560();
        if (!(cameraEntity instanceof class_1309 entity)) return;

        float g = entity.field_6235 - deltaTick;

        if (entity.method_29504()) {
            // The roll is 40 − 8000 / (h + 200) degrees with h capped at 20, so h = 0 gives 0° and
            // h = 20 gives about 3.64°.
            float h = Math.min(entity.field_6213 + deltaTick, 20.0f);
            matrices.method_22907(class_7833.field_40718.rotationDegrees(40.0f - 8000.0f / (h + 200.0f)));
        }

        if (g < 0.0f) return;
        // progress is raised to the fourth power before the π factor: g = 5 and field_6254 = 10
        // give 0.5⁴ · π ≈ 0.196.
        float progress = g / entity.field_6254;
        float swing = class_3532.method_15374(progress * progress * progress * progress * 3.1415927f);

        float dist = entity.method_48157();
        // Rotating by −dist, applying the roll, then rotating back by dist applies the roll about
        // an axis turned by dist.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-dist));

        float bobAmount = (float) (-swing * 14.0 * mc.field_1690.method_48974().method_41753());
        matrices.method_22907(class_7833.field_40718.rotationDegrees(bobAmount));

        matrices.method_22907(class_7833.field_40716.rotationDegrees(dist));
    }

    private static float getMirrorFov() {
        class_310 mc = class_310.method_1551();
        float deltaTick = mc.method_61966().method_60637(false);
        return GameRendererFovAccess.getFov(mc.field_1773, mc.field_1773.method_19418(), deltaTick, true);
    }

    @Override
    public void clearState() {
        screenProjector.reset();
    }

    /** 重置每帧累积状态。 */
    private void resetFrameState() {
        cameraOffset.zero();
        pendingUpdate = false;
        lastFrontFace = Integer.MIN_VALUE;
    }

    /**
     * Called with the render frame serial; repeats with the same serial do nothing. On a change
     * the sums move into the prev fields and restart at zero; the very first call has no finished
     * frame to move. Two renders in frame 5 taking 2 and 3 ms leave prevAvatarMs 5 and
     * prevSampleCount 2 once frame 6 starts.
     */
    @Override
    public void updateTime(long currentTime) {
        if (lastUpdateTime == currentTime) return;
        if (lastUpdateTime != Long.MIN_VALUE) {
            prevAvatarMs = sumAvatarMs;
            prevAttachMs = sumAttachMs;
            prevPrepMs = sumPrepMs;
            prevDrawMs = sumDrawMs;
            prevDebugMs = sumDebugMs;
            prevSampleCount = sampleCount;
        }
        lastUpdateTime = currentTime;
        sumAvatarMs = 0.0f;
        sumAttachMs = 0.0f;
        sumPrepMs = 0.0f;
        sumDrawMs = 0.0f;
        sumDebugMs = 0.0f;
        sampleCount = 0;
        // Also resets equipmentSolver.lastFrameSerial at each frame change.
        equipmentSolver.lastFrameSerial = Long.MIN_VALUE;
    }

    /**
     * Rolls the frame first if the serial changed, then adds one sample.
     */
    private void accumulateSample(long currentTime, float avatarMs, float attachMs, float prepMs,
                                  float drawMs, float debugMs) {
        updateTime(currentTime);
        sumAvatarMs += avatarMs;
        sumAttachMs += attachMs;
        sumPrepMs += prepMs;
        sumDrawMs += drawMs;
        sumDebugMs += debugMs;
        sampleCount++;
    }

    private static void noOp() {
    }

    @Override
    public boolean isProjectionReady() {
        return screenProjector.isReady();
    }

    /** 将世界坐标投影为屏幕坐标；矩阵未就绪或点位于相机后方时返回 null。 */
    @Override
    public float[] sampleColor(float x, float y, float z) {
        // Projects a world point to window pixels with the matrices captured in captureMatrices.
        // Returns null when nothing was captured, when there is no client, when the point is
        // behind the camera or past the far plane, or when the result is not finite.
        ScreenProjector proj = screenProjector;
        if (!proj.isReady()) return null;
        class_310 mc = class_310.method_1551();
        if (mc == null) return null;
        // JOML's Vector4f.mul applies the matrix on the left, so this computes projection ·
        // modelView · point.
        Vector4f clip = new Vector4f(x, y, z, 1.0f).mul(proj.modelView).mul(proj.projection);
        // A w at or below 0.0001 puts the point behind the camera or at its plane.
        if (clip.w <= 0.0001f) return null;
        float invW = 1.0f / clip.w;
        float ndcX = clip.x * invW;
        float ndcY = clip.y * invW;
        float ndcZ = clip.z * invW;
        // x maps −1..1 to 0..method_4486(), and y is flipped so NDC +1 is the top row. ndcX 0 and
        // ndcY 0.5 with values 1920 and 1080 give (960, 270).
        if (Float.isFinite(ndcX) && Float.isFinite(ndcY) && Float.isFinite(ndcZ) && !(ndcZ > 1.0f)) {
            return new float[]{(ndcX + 1.0f) * 0.5f * mc.method_22683().method_4486(),
                (1.0f - ndcY) * 0.5f * mc.method_22683().method_4502()};
        }
        return null;
    }

    /**
     * Position of each prepared attachment layer, taken as its transform applied to the origin.
     * Layers without a name are skipped, a repeated name keeps the last value, and the result is
     * immutable.
     */
    @Override
    public java.util.Map<String, float[]> getBoneTransforms() {
        List<AttachmentSolver.ModelLayer> layers = equipmentSolver.preparedResults;
        if (layers == null || layers.isEmpty()) {
            return java.util.Map.of();
        }
        java.util.Map<String, float[]> result = new java.util.HashMap<>();
        org.joml.Vector3f transientPos = new org.joml.Vector3f();
        for (var layer : layers) {
            if (layer == null || layer.name == null || layer.name.isBlank()) continue;
            transientPos.set(0, 0, 0);
            layer.transform.transformPosition(transientPos);
            result.put(layer.name, new float[]{transientPos.x, transientPos.y, transientPos.z});
        }
        return result.isEmpty() ? java.util.Map.of() : java.util.Map.copyOf(result);
    }

    /**
     * Starts from getBoneTransforms and adds the bones computed by equipmentBoneCache; names
     * already present keep the prepared-layer value. A missing pipeline, frame context, base
     * pointer or path resets the cache and returns only the prepared values. A null bones argument
     * returns them without touching the cache.
     */
    @Override
    public java.util.Map<String, float[]> computeBoneTransforms(Iterable<AttachmentDescriptor> bones) {
        java.util.Map<String, float[]> result = new java.util.HashMap<>(getBoneTransforms());
        if (bones == null) {
            return result.isEmpty() ? java.util.Map.of() : java.util.Map.copyOf(result);
        }

        GraphPipelineManager pm = pipelineManager;
        if (pm == null) {
            equipmentBoneCache.reset();
            return result.isEmpty() ? java.util.Map.of() : java.util.Map.copyOf(result);
        }
        FrameContext frameCtx = pm.getFrameContext();
        if (frameCtx == null) {
            equipmentBoneCache.reset();
            return result.isEmpty() ? java.util.Map.of() : java.util.Map.copyOf(result);
        }

        // Missing or non-numeric entries read as 0, which sends the call down the reset path.
        long basePmxPtr = readLong(frameCtx, "equipmentAttachmentBasePmxPtr");
        long baseBonesPtr = readLong(frameCtx, "equipmentAttachmentBaseBonesPtr");
        String baseModelPath = frameCtx != null && frameCtx.get("equipmentAttachmentBaseModelPath") instanceof String str
            ? str : "";
        if (basePmxPtr == 0L || baseBonesPtr == 0L || baseModelPath.isBlank()) {
            equipmentBoneCache.reset();
            return result.isEmpty() ? java.util.Map.of() : java.util.Map.copyOf(result);
        }

        MeshHandle renderHandle = pm.getActiveRenderMeshHandle();
        // The cache is keyed by the frame of the last pipeline tick, or by the current frame when
        // there has been none.
        long base = lastRenderFrame != Long.MIN_VALUE ? lastRenderFrame : CsmClientRuntime.renderFrameSerial();
        equipmentBoneCache.update(base, basePmxPtr, baseBonesPtr,
            renderHandle != null ? renderHandle.getMorphsPtr() : 0L, baseModelPath);
        for (Map.Entry<String, float[]> entry : equipmentBoneCache.compute(bones).entrySet()) {
            result.putIfAbsent(entry.getKey(), entry.getValue());
        }

        return result.isEmpty() ? java.util.Map.of() : java.util.Map.copyOf(result);
    }

    private static long readLong(FrameContext ctx, String key) {
        Object val = ctx != null ? ctx.get(key) : null;
        return val instanceof Number n ? n.longValue() : 0L;
    }

    private static String readString(FrameContext ctx, String key) {
        Object val = ctx != null ? ctx.get(key) : null;
        return val instanceof String s ? s : "";
    }

    /** 记录本地玩家的 modelView 与投影矩阵，供 sampleColor 投影使用。 */
    private void captureMatrices(class_4587 stack, Quaternionf headRot, class_10055 livingState) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        Matrix4f projection = buildProjection(mc, equipmentPass);
        class_310 client = class_310.method_1551();
        // Only the local player's render state is captured: livingState.field_53528 must equal
        // client.field_1724.method_5628(). The model-view is the inverse head rotation times the
        // stack matrix scaled by modelScale. Both matrices are copies, so later changes to the
        // stack do not reach sampleColor.
        if (client != null && client.field_1724 != null && livingState != null
                && livingState.field_53528 == client.field_1724.method_5628()) {
            Matrix4f scaledModel = new Matrix4f(stack.method_23760().method_23761()).scale(modelScale);
            Matrix4f viewRotation = new Matrix4f().rotation(new Quaternionf(headRot).conjugate());
            screenProjector.modelView = new Matrix4f(viewRotation).mul(scaledModel);
            screenProjector.projection = projection != null ? new Matrix4f(projection) : null;
        }
    }

    /**
     * Public entry with equipmentPass false, so the gameplay projection is used.
     */
    public static boolean renderEquipment(class_4587 matrixStack, Quaternionf headRotation, int packedLight) {
        return renderEquipment(matrixStack, headRotation, packedLight, false);
    }

    /**
     * Static, so the shader API comes from ShaderApiHolder rather than from an instance. The
     * overlay renderer gets the projection and !equipmentPass as its model-pass flag.
     */
    private static boolean renderEquipment(class_4587 matrixStack, Quaternionf headRotation, int packedLight, boolean equipmentPass) {
        return EquipmentOverlayRenderer.render(matrixStack, headRotation, packedLight,
            buildProjection(class_310.method_1551(), equipmentPass), !equipmentPass, ShaderApiHolder.getShaderApi());
    }
}
