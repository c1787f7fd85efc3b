/*
 * Recomputes a skeleton's bone world matrices through the native bridge, using the skeleton's
 * bones and PMX pointers. The rigid-body input only gates this step: it must be a valid
 * RigidBodyHandle, but none of its data is read here. The output is always the incoming skeleton
 * object, either updated in native memory or untouched.
 */
package com.zalbetro.ngengine.nodes.physics;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import com.zalbetro.ngengine.nodes.model.RigidBodyHandle;

/**
 * RigidBody -> PmxSkel writeback node.
 * Computes the world matrix hierarchy of the skeleton when a valid rigid body is connected.
 */
@NodeInfo(name = "RigidBody -> PmxSkel", category = "Physics")
public class RB2PmxSkelNode extends Node {

    @In("RigidBody")
    public Object inputRigidBody = null;

    @In("PmxSkel")
    public Object inputSkel = null;

    @Param("Enable")
    public boolean enable = true;

    @Out("PmxSkel")
    public Object outputSkel = null;

    @Override
    public void execute(FrameContext ctx) {
        // Input that is not a valid skeleton is passed through as it is, which may be null.
        if (!(inputSkel instanceof PmxSkelHandle skel) || !skel.isValid()) {
            outputSkel = inputSkel;
            return;
        }

        if (!enable || !(inputRigidBody instanceof RigidBodyHandle rh) || !rh.isValid()) {
            outputSkel = skel;
            return;
        }

        long bones = skel.getBonesPtr();
        long pmx   = skel.getPmxPtr();

        // Compute the world matrix for the bone hierarchy.
        DataFlowBridge.dfBonesComputeWorld(bones, pmx);

        outputSkel = skel;
    }
}
