/*
 * Extracts humanoid role data from a PMX skeleton's current pose into a node-owned clone of the
 * upstream humanoid buffer. The clone is made once and reused. It is recreated only when the
 * upstream buffer pointer changes. Extraction overwrites it every frame, and a new handle wrapping
 * it is emitted.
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
 * Pmx2Humanoid 节点：从 PMX 骨骼姿态提取 HumanoidBuffer 角色旋转数据。
 */
@NodeInfo(name = "PMX -> Humanoid", category = "Humanoid")
public class Pmx2HumanoidNode extends Node {

    @In("PmxSkel")
    public Object inputSkel = null;

    @In("HumanoidSkel")
    public Object inputHumanoid = null;

    @Out("HumanoidSkel")
    public Object outputHumanoid = null;

    private transient long ownedBufPtr;
    private transient long lastInputBufPtr;

    @Override
    public void init(FrameContext ctx) {
        ownedBufPtr = 0L;
        lastInputBufPtr = 0L;
    }

    @Override
    public void execute(FrameContext ctx) {
        if (!(inputSkel instanceof PmxSkelHandle skel && skel.isValid())) {
            // A missing skeleton passes the humanoid input through, but a missing humanoid below
            // yields null.
            outputHumanoid = inputHumanoid;
            return;
        }
        if (!(inputHumanoid instanceof HumanoidSkelHandle hh && hh.isValid())) {
            outputHumanoid = null;
            return;
        }

        long inputBufPtr = hh.getHumanoidBufPtr();
        // The check relies on lastInputBufPtr. init and destroy zero it along with ownedBufPtr, so
        // the next valid frame always clones.
        if (ownedBufPtr == 0L || lastInputBufPtr != inputBufPtr) {
            if (ownedBufPtr != 0L) DataFlowBridge.dfHumanoidBufferDestroy(ownedBufPtr);
            ownedBufPtr = DataFlowBridge.dfHumanoidBufferClone(inputBufPtr);
            lastInputBufPtr = inputBufPtr;
        }

        // Writes straight into the owned clone, so the upstream buffer keeps its own data.
        DataFlowBridge.dfBonesExtractHumanoid(skel.getBonesPtr(), skel.getPmxPtr(), ownedBufPtr);
        // Mapping, PMX, and bones pointers come from the humanoid handle, not from the PmxSkel
        // input.
        outputHumanoid = new HumanoidSkelHandle(ownedBufPtr, hh.getBoneMapping(), hh.getPmxPtr(), hh.getBonesPtr());
    }

    @Override
    public void destroy() {
        if (ownedBufPtr != 0L) {
            DataFlowBridge.dfHumanoidBufferDestroy(ownedBufPtr);
            ownedBufPtr = 0L;
        }
        lastInputBufPtr = 0L;
    }
}
