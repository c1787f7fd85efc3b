package com.zalbetro.ngengine.nodes.data;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;

/**
 * Terrain height / water-region query node.
 *
 * Provides ground height and water detection data from injected values.
 *
 * Outputs:
 *   GroundHeight  (float) — terrain Y at character XZ position
 *   InWater       (bool)  — whether character is in a water region
 *   WaterHeight   (float) — water surface Y
 *   OnGround      (bool)  — whether character is on walkable surface
 */
@NodeInfo(name = "Terrain Data", category = "Data")
public class TerrainDataNode extends Node {

    @Out("GroundHeight") public float   outGroundHeight = 0f;
    @Out("InWater")      public boolean outInWater = false;
    @Out("WaterHeight")  public float   outWaterHeight = 0f;
    @Out("OnGround")     public boolean outOnGround = true;

    // ── External data injection ──
    private volatile boolean hasExternal = false;
    private volatile float   extGroundH, extWaterH;
    private volatile boolean extInWater, extOnGround;

    /**
     * Inject terrain query results. The values are used from the next
     * execution on until replaced by another call.
     */
    public void setTerrainData(float groundH, boolean inWater,
                               float waterH, boolean onGround) {
        this.extGroundH = groundH;
        this.extInWater = inWater;
        this.extWaterH  = waterH;
        this.extOnGround = onGround;
        this.hasExternal = true;
    }

    @Override
    public void execute(FrameContext ctx) {
        if (hasExternal) {
            outGroundHeight = extGroundH;
            outInWater      = extInWater;
            outWaterHeight  = extWaterH;
            outOnGround     = extOnGround;
        }
        // If no external data, outputs remain at defaults (flat world, no water)
    }
}
