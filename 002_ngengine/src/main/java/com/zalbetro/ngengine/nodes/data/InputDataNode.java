/*
 * Builds the per-frame movement intent and action flags that other graph nodes read. Each execute
 * either copies values injected through setExternalInput, which take precedence while a direction
 * array is set, or polls GLFW key state for W, A, S, D, left control and space. Injected values
 * persist until clearExternalInput nulls them. The keyboard path zeroes every output when there is
 * no window, when ImGui wants the keyboard or when "freeCamActive" in the frame context is true.
 */
package com.zalbetro.ngengine.nodes.data;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;

import imgui.ImGui;

import org.lwjgl.glfw.GLFW;

/**
 * Raw input data collector node. Produces movement intent and action flags.
 *
 * The node reads directly from GLFW each frame when no external input is set
 * via setExternalInput(). External input overrides GLFW.
 */
@NodeInfo(name = "Input Data", category = "Data")
public class InputDataNode extends Node {

    /**
     * The same array is overwritten in place every frame, so a consumer that keeps the reference
     * sees later frames' values; index 0 is sideways and index 1 is forward.
     */
    @Out("MoveDir")   public float[]  outMoveDir = new float[2]; // normalised (x, z=forward)
    @Out("MoveSpeed") public float   outMoveSpeed = 0f;         // 0..1
    @Out("JumpPressed")  public boolean outJump = false;
    @Out("SneakHeld")    public boolean outSneak = false;
    @Out("FlyToggle")    public boolean outFlyToggle = false;
    @Out("LookYaw")   public float  outLookYaw = 0f;
    @Out("LookPitch") public float  outLookPitch = 0f;

    // ── External input ──────────────────────────────────────────────────────
    private volatile float[] extMoveDir;
    /**
     * Boxed so that null can mean "not injected"; volatile so that writes from setExternalInput
     * are visible to the thread running execute.
     */
    private volatile Float   extMoveSpeed;
    private volatile Boolean extJump;
    private volatile Boolean extSneak;
    private volatile Boolean extFly;

    /** Inject external movement intent. */
    public void setExternalInput(float[] moveDir, float speed,
                                 boolean jump, boolean sneak, boolean fly) {
        // The array is kept by reference, not copied, so later changes by the caller reach the
        // outputs; it needs at least two elements.
        this.extMoveDir   = moveDir;
        this.extMoveSpeed = speed;
        this.extJump      = jump;
        this.extSneak     = sneak;
        this.extFly       = fly;
    }

    /** Clear external input; revert to GLFW keyboard reading. */
    public void clearExternalInput() {
        this.extMoveDir   = null;
        this.extMoveSpeed = null;
        this.extJump      = null;
        this.extSneak     = null;
        this.extFly       = null;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Only extMoveDir picks the branch; if another injected field is null it falls back to 0
        // or false.
        if (extMoveDir != null) {
            // External provider active
            outMoveDir[0] = extMoveDir[0];
            outMoveDir[1] = extMoveDir[1];
            outMoveSpeed  = extMoveSpeed != null ? extMoveSpeed : 0f;
            outJump       = extJump  != null && extJump;
            outSneak      = extSneak != null && extSneak;
            outFlyToggle  = extFly   != null && extFly;
        } else {
            // Read directly from GLFW keyboard state
            readKeyboard(ctx);
        }
    }

    private void readKeyboard(FrameContext ctx) {
        long window = ctx.windowHandle;
        if (window == 0) {
            // No window handle — zero all inputs safely
            outMoveDir[0] = 0f; outMoveDir[1] = 0f;
            outMoveSpeed = 0f;
            outJump = false; outSneak = false; outFlyToggle = false;
            return;
        }
        try {
            // A non-Boolean value here throws ClassCastException, which the catch swallows,
            // leaving last frame's outputs in place.
            Boolean freeCam = (Boolean) ctx.get("freeCamActive");
            boolean allowKb = !ImGui.getIO().getWantCaptureKeyboard();

            if (!allowKb || Boolean.TRUE.equals(freeCam)) {
                outMoveDir[0] = 0f; outMoveDir[1] = 0f;
                outMoveSpeed = 0f;
                outJump = false; outSneak = false; outFlyToggle = false;
                return;
            }

            // WASD movement intent
            float sx = 0f, sz = 0f;
            // Opposite keys cancel, so holding W and S together gives sz = 0.
            if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_W) == GLFW.GLFW_PRESS) sz += 1f;
            if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_S) == GLFW.GLFW_PRESS) sz -= 1f;
            if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_A) == GLFW.GLFW_PRESS) sx += 1f;
            if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_D) == GLFW.GLFW_PRESS) sx -= 1f;

            // Normalise intent vector
            float len = (float) Math.sqrt(sx * sx + sz * sz);
            // W plus A gives (1, 1) with len ≈ 1.414, so the direction becomes (0.707, 0.707) at
            // speed 1 and a diagonal is no faster than a straight move.
            if (len > 0.0001f) {
                outMoveDir[0] = sx / len;
                outMoveDir[1] = sz / len;
                outMoveSpeed  = 1f;
            } else {
                outMoveDir[0] = 0f; outMoveDir[1] = 0f;
                outMoveSpeed  = 0f;
            }

            boolean shift = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS;
            boolean ctrl = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS;
            // Left control marks sneaking and halves the speed only while moving, so a standing
            // player stays at 0.
            if (ctrl && outMoveSpeed > 0f) outMoveSpeed = 0.5f;
            outSneak = ctrl;
            outJump = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_SPACE) == GLFW.GLFW_PRESS;

            // Fly toggle is not read from the keyboard
            outFlyToggle = false;
        } catch (Exception e) {
            // Leave outputs unchanged on failure
        }
    }
}
