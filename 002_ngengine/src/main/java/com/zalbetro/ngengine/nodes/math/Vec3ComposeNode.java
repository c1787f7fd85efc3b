/*
 * Graph node that packs three float inputs into one JOML vector output, writing X, Y and Z into
 * the same Vector3f instance on every execute.
 */
package com.zalbetro.ngengine.nodes.math;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;

import org.joml.Vector3f;

@NodeInfo(name = "Vec3 Compose", category = "Math")
public class Vec3ComposeNode extends Node {

    @In("X")
    public float x = 0;

    @In("Y")
    public float y = 0;

    @In("Z")
    public float z = 0;

    @Out("Vector")
    public Vector3f output = new Vector3f();

    @Override
    public void execute(FrameContext ctx) {
        // Updates in place rather than allocating, so any holder of the output reference sees the
        // new values after each execute.
        output.set(x,y,z);
    }
}
