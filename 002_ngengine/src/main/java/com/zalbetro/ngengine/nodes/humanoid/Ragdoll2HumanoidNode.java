/*
 * Forwards the HumanoidSkel input when it is a valid handle and outputs null otherwise. The output
 * depends on that input alone.
 */
package com.zalbetro.ngengine.nodes.humanoid;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;

/**
 * Ragdoll2Humanoid 节点：
 * 透传有效的 HumanoidSkel，否则输出 null。
 */
@NodeInfo(name = "Ragdoll -> Humanoid", category = "Humanoid")
public class Ragdoll2HumanoidNode extends Node {

    @In("Ragdoll")
    public Object inputRagdoll = null;

    @In("HumanoidSkel")
    public Object inputHumanoid = null;

    @Out("HumanoidSkel")
    public Object outputHumanoid = null;

    @Override
    public void execute(FrameContext ctx) {
        // Any non-handle or invalid handle gives null, never the raw input object.
        if (!(inputHumanoid instanceof HumanoidSkelHandle hh && hh.isValid())) {
            outputHumanoid = null;
            return;
        }
        outputHumanoid = hh;
    }
}
