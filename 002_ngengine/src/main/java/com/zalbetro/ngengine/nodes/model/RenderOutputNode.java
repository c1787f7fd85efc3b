package com.zalbetro.ngengine.nodes.model;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;

/**
 * Renders the current Model+Mesh+Skel combination.
 *
 * This node is the terminal point of any model pipeline.
 * It reads inputs from upstream nodes, skins the model and
 * publishes the model handle in the frame context under "modelHandle".
 *
 * Input:  Model (ModelHandle), PmxSkel (PmxSkelHandle), Mesh (MeshHandle)
 * No parameters.
 */
@NodeInfo(name = "Render Output", category = "Model")
public class RenderOutputNode extends Node {
    private static final String CTX_SKIP_CPU_RENDER_SKINNING = "jaltalix.skipCpuRenderSkinning";

    @In("Model")
    public Object inputModel = null;    // ModelHandle
    @In("PmxSkel")
    public Object inputSkel  = null;    // PmxSkelHandle (bonesPtr)
    @In("Mesh")
    public Object inputMesh  = null;    // MeshHandle (vertsPtr)

    private transient boolean inputDiagLogged = false;

    @Override
    public void init(FrameContext ctx) {
        inputDiagLogged = false;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Resolve the combined model data from inputs
        if (inputModel instanceof ModelHandle mh && mh.isValid()) {
            long pmxPtr   = mh.getPmxPtr();
            long bonesPtr = mh.getBonesPtr();
            long vertsPtr = mh.getVertsPtr();

            // Override with live skeleton pointer if available
            if (inputSkel instanceof PmxSkelHandle passed && passed.isValid()) {
                bonesPtr = passed.getBonesPtr();
            } else if (!inputDiagLogged) {
                System.err.printf("[RenderOutput] WARNING: No PmxSkel input, using ModelHandle's bones. inputSkel=%s (type=%s)%n",
                    inputSkel, inputSkel != null ? inputSkel.getClass().getSimpleName() : "null");
            }

            // Use mesh's current vertex buffer if available
            if (inputMesh instanceof MeshHandle passed && passed.isValid()) {
                vertsPtr = passed.getVertsPtr();
            }

            if (!inputDiagLogged) {
                inputDiagLogged = true;
            }

            boolean skipCpuRenderSkinning = Boolean.TRUE.equals(
                ctx.get(CTX_SKIP_CPU_RENDER_SKINNING, Boolean.FALSE));
            // Skin matrices are always computed; when skip is enabled only CPU vertex skinning is left out.
            DataFlowBridge.dfBonesComputeSkin(bonesPtr, pmxPtr);
            if (!skipCpuRenderSkinning) {
                DataFlowBridge.dfSkinVertices(pmxPtr, bonesPtr, vertsPtr);
            }

            // Copy the final bone matrices back into the model's own bone buffer
            // when a different bone buffer was used.
            if (bonesPtr != mh.getBonesPtr()) {
                DataFlowBridge.dfBoneBufferCopyMatrices(mh.getBonesPtr(), bonesPtr);
            }

            // Publish the model handle for the viewport to pick up
            ctx.put("modelHandle", mh);

        } else {
            if (!inputDiagLogged) {
                System.err.printf("[RenderOutput] No valid Model input! inputModel=%s (type=%s), inputSkel=%s (type=%s), inputMesh=%s (type=%s)%n",
                    inputModel, inputModel != null ? inputModel.getClass().getSimpleName() : "null",
                    inputSkel, inputSkel != null ? inputSkel.getClass().getSimpleName() : "null",
                    inputMesh, inputMesh != null ? inputMesh.getClass().getSimpleName() : "null");
                inputDiagLogged = true;
            }
            setError("No Model input: " + (inputModel != null ? inputModel.getClass().getSimpleName() : "null"));
        }
    }

}
