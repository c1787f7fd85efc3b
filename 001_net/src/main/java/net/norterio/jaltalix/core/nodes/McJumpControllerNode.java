package net.norterio.jaltalix.core.nodes;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

/**
 * MC Jump Controller.
 *
 * <p>Runs a simple ballistic jump simulation: a jump press launches the root
 * upward with {@code jumpSpeed}, gravity pulls it back down, and the state
 * returns to grounded once the height falls to {@code landThreshold}.
 * Outputs the matching search tag ("jump" while airborne, "locomotion"
 * otherwise) and the current root Y offset.
 */
@NodeInfo(name = "MC Jump Controller", category = "Motion Matching")
public class McJumpControllerNode extends Node {

    // ── Parameters ────────────────────────────────────────────────────────────

    @Param(value = "Jump Speed",     min = 1.0f, max = 20.0f) public float jumpSpeed      = 5.0f;
    @Param(value = "Gravity",        min = 1.0f, max = 30.0f) public float gravity         = 9.81f;
    @Param(value = "Land Threshold", min = 0.0f, max = 0.1f)  public float landThreshold   = 0.02f;

    // ── IO ────────────────────────────────────────────────────────────────────

    /** True on the frame the player presses jump. */
    @In("JumpPressed")
    public Object inJumpPressed = null;

    /** Search tag: "locomotion" for ground, "jump" while airborne. */
    @Out("SearchTag")
    public Object outSearchTag = null;

    /** Root Y displacement (0 = grounded). */
    @Out("RootYOffset")
    public Object outRootYOffset = null;

    // ── State ─────────────────────────────────────────────────────────────────

    enum State { GROUNDED, AIRBORNE }

    private transient State state = State.GROUNDED;
    private transient float velY    = 0f;
    private transient float rootY   = 0f;

    @Override
    public void init(FrameContext ctx) {
        state = State.GROUNDED;
        velY  = 0f;
        rootY = 0f;
    }

    @Override
    public void execute(FrameContext ctx) {
        float dt = ctx.dt;

        boolean jumpPressed = false;
        // A null or non-Boolean input counts as not pressed.
        if (inJumpPressed instanceof Boolean b) jumpPressed = b;

        switch (state) {
            case GROUNDED -> {
                rootY = 0f;
                // The press frame only launches; height starts changing on the next frame.
                if (jumpPressed) {
                    velY  = jumpSpeed;
                    state = State.AIRBORNE;
                }
            }
            case AIRBORNE -> {
                // Velocity is updated before position (semi-implicit Euler). With the defaults at
                // dt = 1/60, the first airborne frame gives velY ≈ 4.84 and rootY ≈ 0.081, and the
                // peak is about 5² / (2 · 9.81) ≈ 1.27.
                velY  -= gravity * dt;        // gravity decelerates and pulls down
                rootY += velY * dt;
                // Landing needs a falling or stalled velocity as well as a low height. Without the
                // velocity check the first airborne frame, still near zero height, would land at
                // once.
                if (velY <= 0f && rootY <= landThreshold) {
                    // Snapping to zero discards any undershoot below the ground from the last
                    // step.
                    rootY = 0f;
                    velY  = 0f;
                    state = State.GROUNDED;
                }
            }
        }

        outSearchTag  = (state == State.AIRBORNE) ? "jump" : "locomotion";
        outRootYOffset = rootY;
    }

    @Override
    public void destroy() {
        state = State.GROUNDED;
        velY  = 0f;
        rootY = 0f;
    }
}
