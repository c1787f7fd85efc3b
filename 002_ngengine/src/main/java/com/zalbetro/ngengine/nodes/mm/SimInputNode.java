/*
 * Graph node that copies its two stick parameters unchanged to its outputs on each run; with the
 * defaults it outputs X 0 and Z 1.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

@NodeInfo(name = "Sim Input", category = "Motion Matching")
public class SimInputNode extends Node {

    @Param(value = "Stick X", min = -1, max = 1) public float stickX = 0f;
    @Param(value = "Stick Z", min = -1, max = 1) public float stickZ = 1f;

    @Out("StickX") public float outStickX;
    @Out("StickZ") public float outStickZ;

    @Override
    public void execute(FrameContext ctx) {
        // The -1 to 1 limits are only declared on the parameters; nothing here clamps the values.
        outStickX = stickX;
        outStickZ = stickZ;
    }
}
