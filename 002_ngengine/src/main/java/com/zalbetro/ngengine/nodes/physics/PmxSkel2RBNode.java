/*
 * Rebinds a rigid-body handle to a skeleton's bone buffer. When enabled and both inputs are valid,
 * it outputs a new RigidBodyHandle that keeps the input's PMX pointer and its rigid-body and joint
 * counts but takes the bones pointer from the skeleton. In every other case the input is forwarded
 * unchanged, and the input handle itself is not modified here.
 */
package com.zalbetro.ngengine.nodes.physics;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import com.zalbetro.ngengine.nodes.model.RigidBodyHandle;

/**
 * PmxSkel -> RigidBody node.
 * Binds a RigidBody handle to the bone hierarchy from a PmxSkel.
 */
@NodeInfo(name = "PmxSkel -> RigidBody", category = "Physics")
public class PmxSkel2RBNode extends Node {

    @In("PmxSkel")
    public Object inputSkel = null;

    @In("RigidBody")
    public Object inputRigidBody = null;

    @Param("Enable")
    public boolean enable = true;

    @Out("RigidBody")
    public Object outputRigidBody = null;

    @Override
    public void execute(FrameContext ctx) {
        if (!enable) {
            outputRigidBody = inputRigidBody;
            return;
        }

        if (!(inputRigidBody instanceof RigidBodyHandle rh) || !rh.isValid()) {
            outputRigidBody = inputRigidBody;
            return;
        }

        // A missing or invalid skeleton still forwards the validated rigid body rather than null.
        if (!(inputSkel instanceof PmxSkelHandle skel) || !skel.isValid()) {
            outputRigidBody = rh;
            return;
        }

        // New handle bound to the skeleton's bones
        outputRigidBody = new RigidBodyHandle(
                rh.getPmxPtr(),
                skel.getBonesPtr(),
                rh.getRigidBodyCount(),
                rh.getJointCount());
    }
}
