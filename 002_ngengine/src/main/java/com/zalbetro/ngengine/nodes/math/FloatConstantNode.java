/*
 * Graph node that publishes a fixed number set in the editor: each execute copies the Value
 * parameter to the Value output and ignores the frame context.
 */
package com.zalbetro.ngengine.nodes.math;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

@NodeInfo(name = "Float Constant",category = "Math")
public class FloatConstantNode extends Node{
    @Param(value = "Value", min = -1000, max=1000 )
    public float constant = 0.0f;

    @Out("Value")
    public float output = 0.0f;

    @Override
    public void execute(FrameContext ctx) {
        // Copied on every run, so edits to constant reach the output on the next execute.
        output = constant;
    }
}
