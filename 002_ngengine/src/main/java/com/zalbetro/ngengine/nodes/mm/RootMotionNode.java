/*
 * Graph node that copies a simulated root position and rotation onto a humanoid skeleton handle
 * and passes the handle on. Position and rotation are applied independently, each only when its
 * array is long enough. Each applied value is also stored in the frame context under its own key.
 * A missing or invalid handle is passed through untouched.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;

@NodeInfo(name = "Root Motion", category = "Motion Matching")
public class RootMotionNode extends Node {

    @In("HumanoidSkel") public Object inHumanoidSkel = null;
    @In("SimBonePos")   public Object inSimBonePos   = null;
    @In("SimBoneRot")   public Object inSimBoneRot   = null;
    @In("RootYOffset")  public Object inRootYOffset  = null;

    @Out("HumanoidSkel") public Object outHumanoidSkel = null;

    @Override
    public void execute(FrameContext ctx) {
        if (!(inHumanoidSkel instanceof HumanoidSkelHandle hh) || !hh.isValid()) {
            outHumanoidSkel = inHumanoidSkel;
            return;
        }

        if (inSimBonePos instanceof float[] pos && pos.length >= 3) {
            float yOffset = 0f;
            // The offset may arrive as any Number and otherwise is 0; position (1, 0, 2) with
            // offset 0.9 sets the root to (1, 0.9, 2).
            if (inRootYOffset instanceof Float f) yOffset = f;
            else if (inRootYOffset instanceof Number n) yOffset = n.floatValue();

            hh.setRootPosition(pos[0], pos[1] + yOffset, pos[2]);
            ctx.put("humanoidRootPos", new float[]{pos[0], pos[1] + yOffset, pos[2]});
        }

        if (inSimBoneRot instanceof float[] rot && rot.length >= 4) {
            hh.setRootRotation(rot[0], rot[1], rot[2], rot[3]);
            ctx.put("humanoidRootRot", rot);
        }

        outHumanoidSkel = hh;
    }
}
