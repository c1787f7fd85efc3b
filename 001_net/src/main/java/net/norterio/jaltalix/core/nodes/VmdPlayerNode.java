/*
 * Each frame, execute takes one snapshot of the shared VMD playback state from VmdPlayerRuntime,
 * copies its four values into the node's output ports, and then puts the same values into the
 * frame context under "csm." keys.
 */
package net.norterio.jaltalix.core.nodes;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;

import net.norterio.jaltalix.core.playback.VmdPlayerRuntime;

@NodeInfo(name = "VMD Player", category = "Animation")
public class VmdPlayerNode extends Node {

    @Out("PlayerActive")
    public boolean outPlayerActive = false;
    @Out("PlayerVmdPath")
    public String outPlayerVmdPath = "";
    @Out("PlayerLoop")
    public boolean outPlayerLoop = false;
    @Out("PlayerFrame")
    public float outPlayerFrame = 0.0f;

    @Override
    public void execute(FrameContext ctx) {
        // All four outputs are read from this single snapshot object, so they describe the same
        // capture.
        VmdPlayerRuntime.Snapshot snap = VmdPlayerRuntime.snapshot();
        outPlayerActive = snap.active();
        outPlayerVmdPath = snap.animationPath();
        outPlayerLoop = snap.loop();
        outPlayerFrame = snap.frame();

        // These mirror the port values so that code reading the context by key sees them too.
        ctx.put("csm.playerActive", outPlayerActive);
        ctx.put("csm.playerVmdPath", outPlayerVmdPath);
        ctx.put("csm.playerLoop", outPlayerLoop);
        ctx.put("csm.playerFrame", outPlayerFrame);
    }
}
