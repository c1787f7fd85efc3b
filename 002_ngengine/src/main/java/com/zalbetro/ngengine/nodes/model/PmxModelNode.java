/*
 * Graph node that loads one PMX model at init. Every frame it publishes handles built over the
 * same native buffers: model, skeleton, mesh, rigid body, humanoid, T-pose and ragdoll. A missing
 * path or a failed load sets an error, and every output is then null. The scale params are pushed
 * into the handle and shared through the frame context on each frame. The ragdoll config is built
 * only once, on the first frame where humanoid detection has succeeded.
 */
package com.zalbetro.ngengine.nodes.model;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.NodeStatus;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

/**
 * PMX 模型加载节点。
 * 加载 PMX 文件，输出 ModelHandle / PmxSkelHandle / MeshHandle。
 * 包含人形骨骼检测和布娃娃配置。
 */
@NodeInfo(name = "PMX Model", category = "Model")
public class PmxModelNode extends Node {

    // Params
    @Param(value = "Model", fileType = "pmx")
    public String modelPath = "";

    /**
     * Copied into the handle each frame; the product of the two scales is published as the
     * effective scale.
     */
    @Param(value = "Unit Scale", min = 0.0001f, max = 100.0f)
    public float unitScale = 0.08f;

    @Param(value = "World Scale", min = 0.0001f, max = 100.0f)
    public float worldScale = 1.0f;

    /**
     * Ragdoll tuning values: the config array keeps the values from the first successful setup,
     * while later frames pass the current totalMass, bodyScale and gain scales to the ragdoll
     * handle.
     */
    @Param(value = "Total Mass", min = 1.0f, max = 200.0f)
    public float totalMass = 60.0f;

    @Param(value = "Body Scale", min = 0.1f, max = 2.0f)
    public float bodyScale = 0.8f;

    @Param(value = "Kp Scale", min = 0.0f, max = 10.0f)
    public float kpScale = 1.0f;

    @Param(value = "Kd Scale", min = 0.0f, max = 10.0f)
    public float kdScale = 1.0f;

    @Param(value = "Torque Scale", min = 0.0f, max = 10.0f)
    public float torqueScale = 1.0f;

    @Param(value = "Spring Scale", min = 0.0f, max = 10.0f)
    public float jointSpringScale = 0.0f;

    @Param(value = "Spring Damping", min = 0.0f, max = 1.0f)
    public float jointSpringDamping = 0.0f;

    @Param(value = "Linear Spring", min = 0.0f, max = 5000.0f)
    public float linearSpring = 0.0f;

    @Param(value = "Body Friction", min = 0.0f, max = 2.0f)
    public float bodyFriction = 0.0f;

    @Param(value = "Linear Damping", min = 0.0f, max = 1.0f)
    public float bodyLinearDamping = 0.0f;

    // Outputs
    @Out("Model") public Object model = null;
    @Out("PmxSkel") public Object pmxSkel = null;
    @Out("Mesh") public Object mesh = null;
    @Out("RigidBody") public Object rigidBody = null;
    @Out("HumanoidSkel") public Object humanoidSkel = null;
    @Out("TPoseSkel") public Object tposeSkel = null;
    @Out("Ragdoll") public Object ragdoll = null;

    /**
     * The model handle this node owns; null when no path is set or the load failed.
     */
    private ModelHandle handle;

    @Override
    public void init(FrameContext ctx) {
        // A blank path sets an error and leaves handle null, so execute outputs only nulls.
        if (modelPath == null || modelPath.isBlank()) {
            System.err.println("[PmxModel] ERROR: No model path specified! Set 'Model' parameter.");
            setError("No model path specified");
            return;
        }
        handle = new ModelHandle(ctx.enginePtr);
        if (!handle.loadModel(modelPath)) {
            System.err.println("[PmxModel] ERROR: Failed to load model: " + modelPath);
            setError("Failed to load: " + modelPath);
            // Dropped on failure; loadModel has already freed any native objects it created.
            handle = null;
        }
    }

    @Override
    public void execute(FrameContext ctx) {
        // Set before the validity check, so consumers see null when loading failed.
        model = handle;

        if (handle == null || !handle.isValid()) {
            pmxSkel = null;
            mesh = null;
            rigidBody = null;
            humanoidSkel = null;
            tposeSkel = null;
            ragdoll = null;
            return;
        }

        handle.setUnitScale(unitScale);
        handle.setWorldScale(worldScale);
        // Example: unit 0.08 and world 1.0 publish 0.08 under "pmxScale".
        ctx.put("pmxScale", handle.getEffectiveScale());

        // 输出 PMX 骨骼句柄
        pmxSkel = new PmxSkelHandle(handle.getPmxPtr(), handle.getBonesPtr());

        // 输出网格句柄
        mesh = new MeshHandle(
                handle.getPmxPtr(),
                handle.getVertsPtr(),
                handle.getMorphsPtr(),
                handle.getVertexCount(),
                handle.getIndexCount(),
                handle.getMaterialCount(),
                handle.getTextureCount(),
                handle.getModelPath());

        // 输出刚体句柄
        int[] info = DataFlowBridge.dfPmxGetInfo(handle.getPmxPtr());
        // The info array is read again each frame; slot 5 gives the rigid body count and slot 6
        // the joint count, each treated as zero when the array is too short.
        int rbCount = (info != null && info.length >= 6) ? info[5] : 0;
        int jtCount = (info != null && info.length >= 7) ? info[6] : 0;
        // A model without rigid bodies gets no rigid body handle.
        if (rbCount > 0) {
            rigidBody = new RigidBodyHandle(handle.getPmxPtr(), handle.getBonesPtr(), rbCount, jtCount);
        } else {
            rigidBody = null;
        }

        // 人形骨骼 + 布娃娃
        if (handle.isHumanoidDetected()) {
            humanoidSkel = new HumanoidSkelHandle(
                    handle.getHumanoidBufPtr(),
                    handle.getHumanoidMapping(),
                    handle.getPmxPtr(),
                    handle.getBonesPtr());
            tposeSkel = new PmxSkelHandle(handle.getPmxPtr(), handle.getTposeBonesPtr());

            // The config is built lazily and only once; a failed setup leaves isRagdollReady
            // false, so it is retried on the next frame.
            if (!handle.isRagdollReady()) {
                handle.setupRagdoll(totalMass, bodyScale,
                        kpScale, kdScale, torqueScale,
                        jointSpringScale, jointSpringDamping, linearSpring,
                        bodyFriction, bodyLinearDamping);
            }

            if (handle.isRagdollReady()) {
                ragdoll = new RagdollHandle(
                        handle.getPmxPtr(),
                        handle.getBonesPtr(),
                        handle.getHumanoidBufPtr(),
                        handle.getHumanoidMapping(),
                        totalMass, bodyScale,
                        handle.getRagdollConfigFloats(),
                        kpScale, kdScale, torqueScale);
            }
        } else {
            humanoidSkel = null;
            // Without a humanoid, the T-pose output reuses the live skeleton handle.
            tposeSkel = pmxSkel;
            ragdoll = null;
        }

        // Marks the outputs as cached after a successful frame; the early return above never sets
        // it.
        setStatus(NodeStatus.CACHED);
    }

    @Override
    public void destroy() {
        // Frees the handle's native objects, then every output is cleared so none keeps a freed
        // handle.
        if (handle != null) {
            handle.destroy();
            handle = null;
        }
        model = null;
        pmxSkel = null;
        mesh = null;
        rigidBody = null;
        humanoidSkel = null;
        tposeSkel = null;
        ragdoll = null;
    }
}
