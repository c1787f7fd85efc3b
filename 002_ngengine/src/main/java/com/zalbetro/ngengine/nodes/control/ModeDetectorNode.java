package com.zalbetro.ngengine.nodes.control;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;

/**
 * Determines the current movement mode: Land / Water / Air.
 *
 * Priority: Water (if inWater) > Land (if on ground and not flying) > Air (otherwise)
 *
 * Outputs three boolean gates so only one mode chain is active at a time,
 * and publishes the mode as "playerMode" in the frame context.
 */
@NodeInfo(name = "Mode Detector", category = "Control")
public class ModeDetectorNode extends Node {

    // Mode constants
    public static final int MODE_LAND  = 0;
    public static final int MODE_WATER = 1;
    public static final int MODE_AIR   = 2;

    @In("InWater")   public Object inInWater = null;   // Boolean
    @In("OnGround")  public Object inOnGround = null;  // Boolean
    @In("FlyToggle") public Object inFlyToggle = null; // Boolean

    @Out("Mode")          public int outMode = MODE_LAND;
    @Out("LandEnabled")   public boolean outLandEnabled = true;
    @Out("WaterEnabled")  public boolean outWaterEnabled = false;
    @Out("AirEnabled")    public boolean outAirEnabled = false;

    @Override
    public void execute(FrameContext ctx) {
        boolean inWater = (inInWater instanceof Boolean b) ? b : false;
        boolean onGround = (inOnGround instanceof Boolean b) ? b : true;
        boolean fly = (inFlyToggle instanceof Boolean b) ? b : false;

        if (inWater) {
            outMode = MODE_WATER;
        } else if (onGround && !fly) {
            outMode = MODE_LAND;
        } else {
            outMode = MODE_AIR;
        }

        outLandEnabled  = (outMode == MODE_LAND);
        outWaterEnabled = (outMode == MODE_WATER);
        outAirEnabled   = (outMode == MODE_AIR);

        ctx.put("playerMode", outMode);
    }
}
