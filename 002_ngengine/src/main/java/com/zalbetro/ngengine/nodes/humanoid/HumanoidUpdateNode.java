/*
 * Produces a per-frame copy of the upstream humanoid buffer whose role data is refreshed from the
 * PMX bones' current pose. Each frame the previous copy is freed and a new clone is made. Roles
 * are updated from the input skeleton's bones, and the copy is wrapped in a new handle that
 * carries the upstream root. Any invalid input or failed clone passes the humanoid input through
 * unchanged.
 */
package com.zalbetro.ngengine.nodes.humanoid;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

/**
 * HumanoidUpdate 节点：根据 Bones 当前姿态更新 HumanoidBuffer 角色数据。
 *
 * 每帧调用 dfHumanoidUpdateRoles 刷新缓冲区。
 * 该节点克隆上游 HumanoidBuffer，使上游当前帧缓存保持不变。
 */
@NodeInfo(name = "Humanoid Update", category = "Humanoid")
public class HumanoidUpdateNode extends Node {

    @In("HumanoidSkel")
    public Object inputHumanoid = null;

    @In("PmxSkel")
    public Object inputSkel = null;

    @Out("HumanoidSkel")
    public Object outputHumanoid = null;

    /**
     * At most one clone is owned at a time. It is freed on the next execute or in destroy.
     */
    private long clonedBufPtr = 0L;

    @Override
    public void execute(FrameContext ctx) {
        if (!(inputHumanoid instanceof HumanoidSkelHandle hh && hh.isValid())) {
            outputHumanoid = inputHumanoid;
            return;
        }
        if (!(inputSkel instanceof PmxSkelHandle skel && skel.isValid())) {
            outputHumanoid = inputHumanoid;
            return;
        }

        if (clonedBufPtr != 0L) {
            DataFlowBridge.dfHumanoidBufferDestroy(clonedBufPtr);
        }
        clonedBufPtr = DataFlowBridge.dfHumanoidBufferClone(hh.getHumanoidBufPtr());
        // After a failed clone the field is 0, so neither the next execute nor destroy frees
        // anything.
        if (clonedBufPtr == 0L) {
            outputHumanoid = inputHumanoid;
            return;
        }

        // 从 PMX 骨骼当前姿态刷新克隆缓冲区中的角色数据
        DataFlowBridge.dfHumanoidUpdateRoles(clonedBufPtr, skel.getBonesPtr());

        // The roles come from the PmxSkel input's bones, but the handle keeps the upstream
        // handle's PMX and bones pointers.
        HumanoidSkelHandle out = new HumanoidSkelHandle(
            clonedBufPtr, hh.getBoneMapping(), hh.getPmxPtr(), hh.getBonesPtr());
        out.copyRootFrom(hh);
        outputHumanoid = out;
    }

    @Override
    public void destroy() {
        if (clonedBufPtr != 0L) {
            DataFlowBridge.dfHumanoidBufferDestroy(clonedBufPtr);
            clonedBufPtr = 0L;
        }
    }
}
