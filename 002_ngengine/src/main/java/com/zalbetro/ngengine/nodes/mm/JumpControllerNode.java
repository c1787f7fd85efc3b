/*
 * Drives a single vertical jump for a motion-matching graph. Each execute reads the space key and
 * compares it with the previous frame to catch a fresh press; a press while grounded sets an
 * upward speed of jumpSpeed. While airborne, gravity is integrated every frame until the character
 * is falling and near zero height. The node outputs "jump" or "locomotion" as the search tag and
 * the current height as a root Y offset.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

import imgui.ImGui;

import org.lwjgl.glfw.GLFW;

@NodeInfo(name = "Jump Controller", category = "Motion Matching")
public class JumpControllerNode extends Node {

    // ---- Inspector params ----
    @Param(value = "Jump Speed",     min = 1f, max = 20f)
    public float jumpSpeed = 5.0f;

    @Param(value = "Gravity",        min = 1f, max = 30f)
    public float gravity = 9.81f;

    @Param(value = "Land Threshold",  min = 0f, max = 0.1f)
    public float landThreshold = 0.02f;

    // ---- Outs ----
    @Out("SearchTag")
    public Object outSearchTag = null;

    @Out("RootYOffset")
    public Object outRootYOffset = null;

    // -------------------------------------------------------------------------
    // State machine
    // -------------------------------------------------------------------------

    private enum State { GROUNDED, AIRBORNE }

    private transient State state = State.GROUNDED;
    private transient float velY      = 0.0f;
    private transient float rootY     = 0.0f;
    private transient boolean prevSpaceDown = false;

    @Override
    public void init(FrameContext ctx) {
        state         = State.GROUNDED;
        velY          = 0.0f;
        rootY         = 0.0f;
        prevSpaceDown = false;
    }

    @Override
    public void execute(FrameContext ctx) {
        float dt = ctx.dt;

        // Edge-detect spacebar via GLFW
        long window = ctx.windowHandle;
        boolean spaceDown = false;
        // With no window handle, no key is read and spaceDown stays false.
        if (window != 0L) {
            try {
                // The key is ignored while ImGui wants the keyboard, so typing in inspector fields
                // does not trigger a jump.
                boolean allowKb = !ImGui.getIO().getWantCaptureKeyboard();
                if (allowKb) spaceDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_SPACE) == GLFW.GLFW_PRESS;
            } catch (Exception ignored) { }
        }
        // True only on the frame the key goes down, so holding space does not start another jump.
        boolean spaceJustPressed = spaceDown && !prevSpaceDown;
        prevSpaceDown = spaceDown;

        switch (state) {
            case GROUNDED -> {
                rootY = 0.0f;
                if (spaceJustPressed) {
                    velY  = jumpSpeed;
                    state = State.AIRBORNE;
                }
            }
            case AIRBORNE -> {
                // Euler integration: acceleration → velocity → position
                velY  -= gravity * dt;
                rootY += velY * dt;
                // Both tests are needed: with jumpSpeed 5 the launch frame still has velY near 5,
                // so it cannot land at once. Falling ends at about 5²/(2·9.81) ≈ 1.27 peak back to
                // zero, and any negative overshoot from a large dt is snapped to 0.
                if (velY <= 0f && rootY <= landThreshold) {
                    rootY = 0.0f;
                    velY  = 0.0f;
                    state = State.GROUNDED;
                }
            }
        }

        outSearchTag = (state == State.AIRBORNE) ? "jump" : "locomotion";
        outRootYOffset = rootY;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void destroy() {
        state  = State.GROUNDED;
        velY   = 0.0f;
        rootY  = 0.0f;
    }
}
