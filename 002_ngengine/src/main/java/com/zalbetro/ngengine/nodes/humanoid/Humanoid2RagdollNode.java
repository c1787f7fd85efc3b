/*
 * Passes a ragdoll handle through after pointing it at the current humanoid buffer. When both
 * inputs are valid, the ragdoll's humanoid buffer pointer is replaced by the upstream one. The
 * pointer is stored directly, not cloned. An invalid ragdoll gives a null output.
 */
package com.zalbetro.ngengine.nodes.humanoid;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;

/**
 * Humanoid2Ragdoll 节点：将 HumanoidBuffer 绑定到 Ragdoll。
 */
@Deprecated
@NodeInfo(name = "Humanoid -> Ragdoll [Legacy]", category = "Humanoid")
public class Humanoid2RagdollNode extends Node {

    @In("HumanoidSkel")
    public Object inputHumanoid = null;

    @In("Ragdoll")
    public Object inputRagdoll = null;

    @Out("Ragdoll")
    public Object outputRagdoll = null;

    @Override
    public void execute(FrameContext ctx) {
        // An invalid or missing ragdoll outputs null instead of passing the input through.
        if (!(inputRagdoll instanceof RagdollHandle rh && rh.isValid())) {
            outputRagdoll = null;
            return;
        }
        if (inputHumanoid instanceof HumanoidSkelHandle hh && hh.isValid()) {
            long pipelineBuf = hh.getHumanoidBufPtr();
            // The setter is skipped for a zero pointer or one already bound, so an invalid
            // humanoid leaves the existing binding in place.
            if (pipelineBuf != 0L && pipelineBuf != rh.getHumanoidBufPtr()) {
                rh.setHumanoidBufPtr(pipelineBuf);
            }
        }
        outputRagdoll = rh;
    }
}
