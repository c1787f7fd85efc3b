/*
 * Passes input values pushed from outside the graph into node outputs. setMinecraftInput stores
 * them in volatile fields, and each execute copies the latest stored values onto the @Out fields,
 * so earlier calls between two frames are lost.
 */
package net.norterio.jaltalix.core.nodes;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;

@NodeInfo(name = "MC Input Data", category = "Data")
public class McInputDataNode extends Node {

    @Out("MoveDir")
    public float[] outMoveDir = {0f, 0f};

    @Out("MoveSpeed")
    public float outMoveSpeed = 0f;

    @Out("JumpPressed")
    public boolean outJump = false;

    @Out("SneakHeld")
    public boolean outSneak = false;

    @Out("FlyToggle")
    public boolean outFlyToggle = false;

    @Out("LookYaw")
    public float outLookYaw = 0f;

    @Out("LookPitch")
    public float outLookPitch = 0f;

    @Out("HeadYaw")
    public float outHeadYaw = 0f;

    @Out("BodyYaw")
    public float outBodyYaw = 0f;

    @Out("StickX")
    public Object outStickX = null;

    @Out("StickZ")
    public Object outStickZ = null;

    /**
     * Volatile so that writes from setMinecraftInput's caller are visible to the thread running
     * execute; each field is read separately, so one frame may mix values from two calls.
     */
    private volatile float injMoveX, injMoveZ, injSpeed;
    private volatile boolean injJump, injSneak, injFly;
    private volatile float injHeadYaw;
    private volatile float injPitch;
    private volatile float injBodyYaw;

    /**
     * Reads only indexes 0 and 1 of moveDir, so it needs at least two elements.
     */
    public void setMinecraftInput(float[] moveDir, float speed, boolean jump,
                                  boolean sneak, boolean fly,
                                  float headYaw, float pitch, float bodyYaw) {
        injMoveX = moveDir[0];
        injMoveZ = moveDir[1];
        injSpeed = speed;
        injJump = jump;
        injSneak = sneak;
        injFly = fly;
        injHeadYaw = headYaw;
        injPitch = pitch;
        injBodyYaw = bodyYaw;
    }

    public float getBodyYaw() {
        return injBodyYaw;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Writes into the existing array rather than replacing it.
        outMoveDir[0] = injMoveX;
        outMoveDir[1] = injMoveZ;
        outMoveSpeed = injSpeed;
        outJump = injJump;
        outSneak = injSneak;
        outFlyToggle = injFly;
        // LookYaw is fed the body yaw, not the head yaw, so it always equals BodyYaw.
        outLookYaw = injBodyYaw;
        outLookPitch = injPitch;
        outHeadYaw = injHeadYaw;
        outBodyYaw = injBodyYaw;
        // The floats are autoboxed to Float for these Object outputs.
        outStickX = injMoveX;
        outStickZ = injMoveZ;
    }
}
