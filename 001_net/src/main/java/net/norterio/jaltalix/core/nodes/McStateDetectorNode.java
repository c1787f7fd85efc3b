/*
 * Turns a per-frame snapshot of player state, plus three boolean inputs, into animation-selection
 * outputs: a body-state string, upper-body and per-hand action states, battle and weapon-placement
 * flags, a simulated jump height and a map of named conditions. Callers store a FrameSnapshot
 * through injectState or setFullState. Each execute call reads that snapshot once, then advances
 * the battle timer, yaw-turn smoothing, movement timers and jump simulation before choosing states
 * in a fixed priority order. All results are also written into the FrameContext under "mc." keys,
 * and a subset goes into one reused map exposed as ExternalConditions. The static resolve methods
 * depend only on their arguments, while battle, idle, jump and yaw state persist across frames
 * until init or destroy resets them.
 */
package net.norterio.jaltalix.core.nodes;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@NodeInfo(name = "MC State Detector", category = "Data")
public class McStateDetectorNode extends Node {
    /**
     * Hand codes are compared with the snapshot's attackHand and useHand and passed as the hand
     * argument to the resolve methods; those methods read the off-hand item only for HAND_OFF, so
     * any other value reads the main-hand item.
     */
    public static final int HAND_NONE = 0;
    public static final int HAND_MAIN = 1;
    public static final int HAND_OFF = 2;

    // --- Inputs ---
    @In("MoveSpeed") public Object inMoveSpeed = null;
    @In("SneakHeld") public Object inSneakHeld = null;
    @In("JumpPressed") public Object inJumpPressed = null;
    @In("FlyToggle") public Object inFlyToggle = null;

    // --- Outputs ---
    @Out("BodyState") public String outBodyState = "idle";
    @Out("DualMode") public boolean outDualMode = false;
    @Out("UpperBodyMode") public String outUpperBodyMode = null;
    @Out("RightActionState") public String outRightActionState = null;
    @Out("LeftActionState") public String outLeftActionState = null;
    @Out("UpperBodyEnabled") public boolean outUpperBodyEnabled = false;
    @Out("SingleBoneMode") public boolean outSingleBoneMode = true;
    @Out("WeaponOnBack") public boolean outWeaponOnBack = true;
    @Out("ExprState") public String outExprState = "idle";
    @Out("SearchTag") public String outSearchTag = "locomotion";
    @Out("RootYOffset") public float outRootYOffset = 0f;
    @Out("BattleMode") public boolean outBattleMode = false;
    @Out("ExternalConditions") public Object outExternalConditions = null;

    // --- Params ---
    @Param(value = "Jump Speed", min = 1, max = 20) public float jumpSpeed = 5.0f;
    @Param(value = "Gravity", min = 1, max = 30) public float gravity = 9.81f;
    /**
     * In the jump simulation the landing test is rootY <= landThreshold, so a small positive
     * height still counts as touching down.
     */
    @Param(value = "Land Threshold", min = 0, max = 0.1f) public float landThreshold = 0.02f;
    @Param(value = "Walk Speed Threshold", min = 0, max = 2) public float walkSpeedThreshold = 0.3f;
    @Param(value = "Run Speed Threshold", min = 2, max = 8) public float runSpeedThreshold = 3.0f;
    @Param(value = "Fall Distance Threshold", min = 0, max = 5) public float fallDistanceThreshold = 1.5f;
    /**
     * idleTimeout sets both the delay before the first idle variant and how long each variant
     * lasts; idleAnimCount is truncated to an int and is never less than 1.
     */
    @Param(value = "Idle Timeout", min = 1, max = 30) public float idleTimeout = 8.0f;
    @Param(value = "Idle Anim Count", min = 1, max = 10) public float idleAnimCount = 3.0f;
    @Param("Default Dual Mode") public boolean defaultDualMode = false;
    @Param("Auto Battle") public boolean autoBattle = true;
    /**
     * Rounded and clamped to 0..2 by resolveAutoSwitchMode: 0 turns automatic entry off, 1 allows
     * automatic entry and timed exit, and 2 allows automatic entry with no timed exit.
     */
    @Param(value = "Auto Switch Mode", min = 0, max = 2) public float autoSwitchMode = 1.0f;
    /**
     * Exit threshold for mode 1, counted in 20-per-second ticks since the last swing or item use;
     * the value is rounded, and negative values act as 0.
     */
    @Param(value = "Battle Reset Ticks", min = 0, max = 400) public float battleResetTicks = 100.0f;

    // --- Internal ---
    public record FrameSnapshot(
        boolean sprinting, boolean swimming, boolean visuallySwimming, boolean inWater, boolean elytraFlying,
        boolean attacking, boolean usingItem, int useItemTicks,
        float fallDistance, float swimAmount, float horizontalSpeed,
        boolean boatRiding, boolean boatDriver, boolean boatPaddleLeft, boolean boatPaddleRight,
        boolean riding, boolean sleeping, boolean onLadder, boolean onGround, boolean creativeFlying,
        float swingProgress, float bodyYaw, int mainHandItemType, int offHandItemType,
        int useAction, int attackHand, int useHand, boolean mainHandCrossbowLoaded, boolean offHandCrossbowLoaded,
        String mainHandItemId, String offHandItemId, String headItemId, String chestItemId, String legsItemId, String feetItemId,
        String ridingEntityType, float groundDistance, float realSpeed, float verticalSpeed
    ) {
        /**
         * The fallback snapshot is on the ground and motionless, with empty hands, no use action,
         * no hand and empty strings, so it produces no item flags and no occupied slots.
         */
        static final FrameSnapshot DEFAULT = new FrameSnapshot(false, false, false, false, false, false, false, 0, 0f, 0f, 0f, false, false, false, false, false, false, false, true, false, 0f, 0f, ITEM_EMPTY, ITEM_EMPTY, USE_NONE, HAND_NONE, HAND_NONE, false, false, "", "", "", "", "", "", "", 0f, 0f, 0f);
    }

    /**
     * Written by injectState or setFullState, possibly from another thread. Because the field is
     * volatile, each assignment is visible to the next execute, which copies the reference once so
     * every check in a frame sees the same snapshot.
     */
    private volatile FrameSnapshot snapshot = FrameSnapshot.DEFAULT;
    /**
     * NaN marks that no previous yaw exists yet, so the first frame after a reset records the yaw
     * without computing a turn speed.
     */
    private transient float prevBodyYaw = Float.NaN;
    private transient float yawSpeedSmoothed = 0f;
    /**
     * Hysteresis flag: turning starts above 15 deg/s of smoothed yaw speed and stops below 12, so
     * a speed hovering near one threshold does not flicker.
     */
    private transient boolean yawTurning = false;

    /**
     * Two-state simulated jump: GROUNDED pins rootY to 0, and AIRBORNE integrates velY and rootY
     * until landing.
     */
    enum JumpState { GROUNDED, AIRBORNE }
    private transient JumpState jumpState = JumpState.GROUNDED;
    private transient float velY = 0f;
    private transient float rootY = 0f;
    private transient boolean prevJumpPressed = false;
    /**
     * Seconds spent in plain idle; detectBodyState's idle cycling reads it, and execute clears it
     * whenever the body state is not a plain idle state.
     */
    private transient float idleTimer = 0f;
    private transient int idleCycleIndex = 0;
    private transient boolean wasIdle = false;
    /**
     * zeroTimer counts seconds below the movement speed floor and moveTimer counts seconds at or
     * above it; each is zeroed whenever the other one grows.
     */
    private transient float zeroTimer = 0f;
    private transient float moveTimer = 0f;
    private transient boolean battleModeActive = false;
    /**
     * Set when battle mode is switched off by hand while auto battle is on, so a swing or item use
     * still in progress cannot turn battle back on at once; it clears on the first frame with no
     * such trigger.
     */
    private transient boolean suppressAutoBattleUntilTriggerClear = false;
    /**
     * Battle time in whole 20-per-second ticks; the fractional part carries over in
     * battleTickRemainder so no time is lost between frames.
     */
    private transient int battleTimeTicks = 0;
    private transient float battleTickRemainder = 0f;
    /**
     * A single map instance is kept for the node's life and exposed as outExternalConditions; it
     * is cleared and refilled in place each frame, so anyone holding the reference sees the
     * contents change.
     */
    private transient Map<String, Object> sharedExternalConditions = new LinkedHashMap<>();

    public static final int ITEM_EMPTY = 0;
    public static final int ITEM_REGULAR = 1;
    public static final int ITEM_3D_TOOL = 2;
    public static final int ITEM_SHIELD = 3;
    public static final int ITEM_BOW = 4;
    public static final int ITEM_FOOD = 5;
    public static final int ITEM_SPEAR = 6;
    public static final int ITEM_CROSSBOW = 7;
    /**
     * Smoothing rate per second for yaw speed: alpha = min(1, dt × 10), so any frame of 0.1 s or
     * longer replaces the smoothed value outright.
     */
    private static final float TURN_YAW_SMOOTH_RATE = 10f;
    private static final float TURN_YAW_ON_THRESHOLD_DEG = 15f;
    private static final float TURN_YAW_OFF_THRESHOLD_DEG = 12f;
    /**
     * While turning, the exported yaw speed is raised to at least this value, keeping it above the
     * 15 deg/s start threshold for as long as the flag is on.
     */
    private static final float TURN_YAW_ACTIVE_FLOOR_DEG = 15.1f;
    public static final int USE_NONE = 0;
    public static final int USE_BLOCK = 1;
    public static final int USE_BOW = 2;
    public static final int USE_EAT = 3;
    public static final int USE_DRINK = 4;
    public static final int USE_SPEAR = 5;

    /**
     * Stores the snapshot as given, with no null-string replacement, unlike setFullState.
     */
    public void injectState(FrameSnapshot newSnapshot) { this.snapshot = newSnapshot; }
    public FrameSnapshot snapshot() { return snapshot; }

    /**
     * Builds the snapshot from separate values and replaces each null string with "", so string
     * fields set on this path are never null.
     */
    public void setFullState(
        boolean sprinting, boolean swimming, boolean visuallySwimming, boolean inWater, boolean elytraFlying,
        boolean attacking, boolean usingItem, int useItemTicks,
        float fallDistance, float swimAmount, float horizontalSpeed,
        boolean boatRiding, boolean boatDriver, boolean boatPaddleLeft, boolean boatPaddleRight,
        boolean riding, boolean sleeping, boolean onLadder, boolean onGround, boolean creativeFlying,
        float swingProgress, float bodyYaw, int mainHandItemType, int offHandItemType,
        int useAction, int attackHand, int useHand, boolean mainHandCrossbowLoaded, boolean offHandCrossbowLoaded,
        String mainHandItemId, String offHandItemId, String headItemId, String chestItemId, String legsItemId, String feetItemId,
        String ridingEntityType, float groundDistance, float realSpeed, float verticalSpeed
    ) {
        snapshot = new FrameSnapshot(
            sprinting, swimming, visuallySwimming, inWater, elytraFlying,
            attacking, usingItem, useItemTicks,
            fallDistance, swimAmount, horizontalSpeed,
            boatRiding, boatDriver, boatPaddleLeft, boatPaddleRight,
            riding, sleeping, onLadder, onGround, creativeFlying,
            swingProgress, bodyYaw, mainHandItemType, offHandItemType,
            useAction, attackHand, useHand, mainHandCrossbowLoaded, offHandCrossbowLoaded,
            safe(mainHandItemId), safe(offHandItemId), safe(headItemId), safe(chestItemId), safe(legsItemId), safe(feetItemId),
            safe(ridingEntityType), groundDistance, realSpeed, verticalSpeed
        );
    }

    private static String safe(String value) { return value != null ? value : ""; }

    /**
     * Manual switch: turning battle mode off while auto battle is on arms the suppression flag;
     * turning it on clears that flag. Either change restarts the battle timer, and setting the
     * current value does nothing.
     */
    public void toggleBattleMode() { setBattleModeEnabled(!battleModeActive); }
    public void setBattleModeEnabled(boolean enabled) {
        if (battleModeActive == enabled) return;
        battleModeActive = enabled;
        if (enabled) suppressAutoBattleUntilTriggerClear = false;
        else if (autoBattle) suppressAutoBattleUntilTriggerClear = true;
        resetBattleTime();
    }
    /**
     * Changing this flag does not touch battle mode or the suppression flag; it only gates future
     * automatic entry and exit.
     */
    public void setAutoBattleEnabled(boolean enabled) {
        if (autoBattle == enabled) return;
        autoBattle = enabled;
    }
    public boolean isAutoBattleEnabled() { return autoBattle; }
    public boolean isBattleMode() { return battleModeActive; }
    public int getBattleTimeTicks() { return battleTimeTicks; }

    /**
     * These static methods are kept for existing callers and forward their arguments unchanged to
     * ItemTypeUtil.
     */
    @Deprecated public static boolean isKnownItemType(int type) { return ItemTypeUtil.isKnownItemType(type); }
    @Deprecated public static boolean isItemTypeParam(String param) { return ItemTypeUtil.isItemTypeParam(param); }
    @Deprecated public static String itemTypeName(int type) { return ItemTypeUtil.itemTypeName(type); }
    @Deprecated public static Integer resolveItemType(Object value) { return ItemTypeUtil.resolveItemType(value); }
    @Deprecated public static Object normalizeConditionValue(String conditionKey, Object rawValue) { return ItemTypeUtil.normalizeConditionValue(conditionKey, rawValue); }
    @Deprecated public static Object encodeConditionValue(String conditionKey, Object rawValue) { return ItemTypeUtil.encodeConditionValue(conditionKey, rawValue); }
    @Deprecated public static String describeConditionValue(String conditionKey, Object rawValue) { return ItemTypeUtil.describeConditionValue(conditionKey, rawValue); }

    @Override
    public void init(FrameContext context) {
        // Cross-frame state goes back to its starting values, but the current snapshot stays in
        // place.
        resetState();
        // The map is created only when absent; otherwise it is emptied in place, so a reference
        // held from outExternalConditions stays valid.
        if (sharedExternalConditions == null) sharedExternalConditions = new LinkedHashMap<>();
        else sharedExternalConditions.clear();
    }

    public void execute(FrameContext context) {
        FrameSnapshot snap = this.snapshot;
        float dt = context.dt;
        // Battle state is updated first because the upper-body flag, the idle choice and the
        // battle outputs below all read it for this frame.
        updateBattleState(dt, snap);
        boolean upperBodyEnabled = isUpperBodyEnabled();
        
        float speed = snap.realSpeed();
        boolean sneaking = inSneakHeld instanceof Boolean b && b;
        boolean jumping = inJumpPressed instanceof Boolean b && b;
        boolean flying = inFlyToggle instanceof Boolean b && b;

        float currentBodyYaw = snap.bodyYaw();
        // The dt guard skips near-zero frames, which would otherwise divide a yaw change by almost
        // nothing and spike the speed.
        if (!Float.isNaN(prevBodyYaw) && dt > 0.0001f) {
            // The wrap keeps delta in [-π, π]. For example, a previous yaw of 3.0 rad and a
            // current yaw of -3.0 rad give -6.0, which becomes 0.283 rad; at dt 0.05 that is
            // 0.283/0.05 × 57.3 ≈ 324 deg/s, blended in with alpha 0.5.
            float delta = currentBodyYaw - prevBodyYaw;
            while (delta > Math.PI) delta -= (float) (Math.PI * 2.0);
            while (delta < -Math.PI) delta += (float) (Math.PI * 2.0);
            float yawSpeedDeg = Math.abs(delta) / dt * (180f / (float) Math.PI);
            float alpha = Math.min(1f, dt * TURN_YAW_SMOOTH_RATE);
            yawSpeedSmoothed = yawSpeedSmoothed * (1f - alpha) + yawSpeedDeg * alpha;
        }
        prevBodyYaw = currentBodyYaw;
        if (yawTurning) { if (yawSpeedSmoothed < TURN_YAW_OFF_THRESHOLD_DEG) yawTurning = false; }
        else { if (yawSpeedSmoothed > TURN_YAW_ON_THRESHOLD_DEG) yawTurning = true; }

        // The still-or-moving floor is a fixed 0.05 while sneaking and 0.3 otherwise;
        // walkSpeedThreshold does not affect it.
        if (speed < (sneaking ? 0.05f : 0.3f)) { zeroTimer += dt; moveTimer = 0f; }
        else { moveTimer += dt; zeroTimer = 0f; }

        prevJumpPressed = jumping;
        // Semi-implicit integration with velocity first, then height. At dt 0.05 with the
        // defaults, the first airborne frame gives velY = 5 − 0.49 = 4.51 and rootY = 0.23. A
        // snapshot that is on the ground also ends the jump immediately, and holding the jump
        // input starts a new jump on the next grounded frame.
        switch (jumpState) {
            case GROUNDED -> { rootY = 0f; if (jumping) { velY = jumpSpeed; jumpState = JumpState.AIRBORNE; } }
            case AIRBORNE -> {
                velY -= gravity * dt; rootY += velY * dt;
                if (rootY <= landThreshold || snap.onGround()) { rootY = 0f; velY = 0f; jumpState = JumpState.GROUNDED; }
            }
        }

        // The body state is chosen after the jump update, so a jump triggered this frame already
        // reports "jump".
        String bodyState = detectBodyState(snap, speed, sneaking, flying, dt);
        // idle_battle counts as leaving plain idle, so the idle-variant timer starts over once
        // battle mode ends.
        if (!bodyState.startsWith("idle") || "idle_battle".equals(bodyState)) { idleTimer = 0f; wasIdle = false; }
        outBodyState = bodyState;
        outBattleMode = battleModeActive;
        outUpperBodyEnabled = upperBodyEnabled;
        // Upper-body and per-hand states are mutually exclusive: dual mode fills the right and
        // left states and leaves upperBodyMode null, single mode does the reverse, and outside
        // battle all of them are cleared.
        if (upperBodyEnabled) {
            outDualMode = detectDualMode(snap);
            outUpperBodyMode = outDualMode ? null : detectUpperBodyMode(snap);
            outRightActionState = outDualMode ? detectHandActionState(snap, HAND_MAIN) : null;
            outLeftActionState = outDualMode ? detectHandActionState(snap, HAND_OFF) : null;
        } else {
            outDualMode = false; outUpperBodyMode = null; outRightActionState = null; outLeftActionState = null;
        }
        outExprState = "idle";
        // The search tag favours the simulated jump over swimming, so jumping while in water still
        // reports "jump".
        outSearchTag = jumpState == JumpState.AIRBORNE ? "jump" : (shouldUseSwimState(snap) ? "swim" : "locomotion");
        // These flags are derived from outputs set just above, so they must stay after the
        // dual-mode and body-state assignments.
        outSingleBoneMode = resolveSingleBoneMode(outBattleMode, outDualMode, outRightActionState, outLeftActionState);
        outWeaponOnBack = resolveWeaponOnBack(outBattleMode, outBodyState);
        exportContext(context, snap, speed, sneaking, jumping, flying);
        outRootYOffset = rootY;
    }

    /**
     * Checks run in priority order and the first match wins: riding, sleep, swim, elytra, flying,
     * ladder, fall, jump, sneak, run, walk, then idle. For example, a sleeping player who is also
     * in water reports "sleep".
     */
    private String detectBodyState(FrameSnapshot snap, float speed, boolean sneaking, boolean flying, float dt) {
        // A player counts as moving if any single source says so; this flag is only used to gate
        // "run", so sprinting with a low real speed but horizontalSpeed of 0.03 still runs.
        boolean isMoving = speed > walkSpeedThreshold || moveTimer > 0.05f || snap.horizontalSpeed() >= 0.03f;
        if (snap.riding()) return "riding";
        if (snap.sleeping()) return "sleep";
        if (shouldUseSwimState(snap)) return "swim";
        if (snap.elytraFlying()) return "elytra";
        // Flight switches to fly_idle only after more than 0.1 s below the speed floor, which
        // filters out brief stops.
        if (flying || snap.creativeFlying()) return zeroTimer > 0.1f ? "fly_idle" : "fly_move";
        if (snap.onLadder()) {
            // A ±0.01 dead band on vertical speed keeps tiny drift on the ladder from counting as
            // climbing.
            if (snap.verticalSpeed() > 0.01f) return "ladderUp";
            if (snap.verticalSpeed() < -0.01f) return "ladderDown";
            return "ladder";
        }
        // A long drop reports "fall" only while the simulated jump is grounded; during the
        // simulated jump "jump" takes over.
        if (snap.fallDistance() > fallDistanceThreshold && jumpState == JumpState.GROUNDED) return "fall";
        if (jumpState == JumpState.AIRBORNE) return "jump";
        if (sneaking) return moveTimer > 0.05f ? "sneak_walk" : "sneak_idle";
        if (snap.sprinting() && isMoving) return "run";
        if (speed > walkSpeedThreshold) return "walk";
        // In battle mode idle never cycles, so the idle-variant timer does not advance.
        return battleModeActive ? "idle_battle" : updateIdleCycle(dt);
    }

    /**
     * Standing still on the seafloor is excluded from swimming, but walking there is not. Walking
     * on the floor therefore still reports swim through inWater, even though swim paddling is
     * false for it.
     */
    private boolean shouldUseSwimState(FrameSnapshot snap) {
        if (snap.elytraFlying() || snap.sleeping() || snap.riding()) return false;
        if (resolveSeafloorStand(snap)) return false;
        return snap.swimming() || snap.visuallySwimming() || snap.inWater() || resolveSwimPaddling(snap);
    }

    private void exportContext(FrameContext context, FrameSnapshot snap, float speed, boolean sneaking, boolean jumping, boolean flying) {
        // Main/right and off/left items are published under both names with identical values, so
        // graphs may use either naming.
        context.put("mc.bodyState", outBodyState);
        context.put("mc.battleMode", outBattleMode);
        context.put("mc.battleTimeTicks", battleTimeTicks);
        context.put("mc.upperBodyEnabled", outUpperBodyEnabled);
        context.put("mc.singleBoneMode", outSingleBoneMode);
        context.put("mc.weaponOnBack", outWeaponOnBack);
        context.put("mc.dualMode", outDualMode);
        context.put("mc.upperBodyMode", outUpperBodyMode);
        context.put("mc.rightActionState", outRightActionState);
        context.put("mc.leftActionState", outLeftActionState);
        context.put("mc.exprState", outExprState);
        context.put("mc.searchTag", outSearchTag);
        context.put("mc.speed", speed);
        context.put("mc.sneaking", sneaking);
        context.put("mc.jumping", jumping);
        context.put("mc.flying", flying);
        context.put("mc.sprinting", snap.sprinting());
        context.put("mc.swimming", snap.swimming());
        context.put("mc.swimPaddling", resolveSwimPaddling(snap));
        context.put("mc.boatRiding", snap.boatRiding());
        context.put("mc.boatIsDriver", snap.boatDriver());
        context.put("mc.boatPaddling", snap.boatPaddleLeft() || snap.boatPaddleRight());
        context.put("mc.boatPaddleLeft", snap.boatPaddleLeft());
        context.put("mc.boatPaddleRight", snap.boatPaddleRight());
        context.put("mc.visualSwimming", snap.visuallySwimming());
        context.put("mc.inWater", snap.inWater());
        context.put("mc.elytra", snap.elytraFlying());
        context.put("mc.riding", snap.riding());
        context.put("mc.ridingEntity", snap.ridingEntityType());
        context.put("mc.sleeping", snap.sleeping());
        context.put("mc.onLadder", snap.onLadder());
        context.put("mc.onGround", snap.onGround());
        context.put("mc.creativeFlying", snap.creativeFlying());
        context.put("mc.fallDistance", snap.fallDistance());
        context.put("mc.swimAmount", snap.swimAmount());
        context.put("mc.attacking", snap.attacking());
        context.put("mc.swingProgress", snap.swingProgress());
        context.put("mc.usingItem", snap.usingItem());
        context.put("mc.useAction", snap.useAction());
        context.put("mc.attackHand", snap.attackHand());
        context.put("mc.useHand", snap.useHand());
        context.put("mc.mainHandItemType", snap.mainHandItemType());
        context.put("mc.rightHandItemType", snap.mainHandItemType());
        context.put("mc.offHandItemType", snap.offHandItemType());
        context.put("mc.leftHandItemType", snap.offHandItemType());
        context.put("mc.mainHandItemId", snap.mainHandItemId());
        context.put("mc.rightHandItemId", snap.mainHandItemId());
        context.put("mc.offHandItemId", snap.offHandItemId());
        context.put("mc.leftHandItemId", snap.offHandItemId());
        context.put("mc.headItemId", snap.headItemId());
        context.put("mc.chestItemId", snap.chestItemId());
        context.put("mc.legsItemId", snap.legsItemId());
        context.put("mc.feetItemId", snap.feetItemId());
        // Occupied slots are sent as index lists: equipment uses feet 0, legs 1, chest 2, head 3,
        // and hands use main 0, off 1. For example, head and feet filled gives [0, 3].
        context.put("mc.hasEquipmentSlot", collectOccupiedEquipmentSlots(snap));
        context.put("mc.hasItemSlot", collectOccupiedItemSlots(snap));
        context.put("mc.attackingRightHand", snap.attackHand() == HAND_MAIN);
        context.put("mc.attackingLeftHand", snap.attackHand() == HAND_OFF);
        context.put("mc.usingRightHand", snap.useHand() == HAND_MAIN);
        context.put("mc.usingLeftHand", snap.useHand() == HAND_OFF);
        context.put("mc.airborne", jumpState == JumpState.AIRBORNE);
        context.put("mc.jumpHeight", rootY);
        context.put("mc.velY", velY);
        context.put("mc.verticalSpeed", snap.verticalSpeed());
        // mc.jumpFall is written as false only when grounded in both the snapshot and the jump
        // simulation; on other frames this node leaves the key untouched.
        if (snap.onGround() && jumpState == JumpState.GROUNDED) {
            context.put("mc.jumpFall", Boolean.FALSE);
        }
        context.put("mc.groundDistance", snap.groundDistance());
        context.put("mc.moveTimer", moveTimer);
        context.put("mc.zeroTimer", zeroTimer);
        // While the turning flag is on, the exported speed is floored at 15.1, so a smoothed 13
        // deg/s during a turn is reported as 15.1.
        context.put("mc.yawSpeed", yawTurning ? Math.max(yawSpeedSmoothed, TURN_YAW_ACTIVE_FLOOR_DEG) : yawSpeedSmoothed);
        context.put("mc.ItemHoldRight", resolveItemHoldFlag(snap, HAND_MAIN));
        context.put("mc.ItemHoldLeft", resolveItemHoldFlag(snap, HAND_OFF));
        context.put("mc.ItemWaveRight", resolveItemWaveFlag(snap, HAND_MAIN));
        context.put("mc.seafloorWalk", resolveSeafloorWalk(snap));
        // This must run after the outputs above are set, because the map copies their current
        // values.
        buildExternalConditions(snap);
        outExternalConditions = sharedExternalConditions;
    }

    /**
     * The map is rebuilt from scratch each frame, so per-item keys from items no longer held do
     * not carry over.
     */
    private void buildExternalConditions(FrameSnapshot snap) {
        sharedExternalConditions.clear();
        sharedExternalConditions.put("mc.battleMode", outBattleMode);
        sharedExternalConditions.put("mc.battleTimeTicks", battleTimeTicks);
        sharedExternalConditions.put("mc.upperBodyEnabled", outUpperBodyEnabled);
        sharedExternalConditions.put("mc.singleBoneMode", outSingleBoneMode);
        sharedExternalConditions.put("mc.weaponOnBack", outWeaponOnBack);
        sharedExternalConditions.put("mc.visualSwimming", snap.visuallySwimming());
        sharedExternalConditions.put("mc.swimPaddling", resolveSwimPaddling(snap));
        sharedExternalConditions.put("mc.boatRiding", snap.boatRiding());
        sharedExternalConditions.put("mc.boatIsDriver", snap.boatDriver());
        sharedExternalConditions.put("mc.boatPaddling", snap.boatPaddleLeft() || snap.boatPaddleRight());
        sharedExternalConditions.put("mc.boatPaddleLeft", snap.boatPaddleLeft());
        sharedExternalConditions.put("mc.boatPaddleRight", snap.boatPaddleRight());
        sharedExternalConditions.put("mc.inWater", snap.inWater());
        sharedExternalConditions.put("mc.swimAmount", snap.swimAmount());
        sharedExternalConditions.put("mc.seafloorWalk", resolveSeafloorWalk(snap));
        sharedExternalConditions.put("mc.ItemHoldRight", resolveItemHoldFlag(snap, HAND_MAIN));
        sharedExternalConditions.put("mc.ItemHoldLeft", resolveItemHoldFlag(snap, HAND_OFF));
        sharedExternalConditions.put("mc.ItemWaveRight", resolveItemWaveFlag(snap, HAND_MAIN));
        sharedExternalConditions.put("mc.mainHandItemId", snap.mainHandItemId());
        sharedExternalConditions.put("mc.rightHandItemId", snap.mainHandItemId());
        sharedExternalConditions.put("mc.offHandItemId", snap.offHandItemId());
        sharedExternalConditions.put("mc.leftHandItemId", snap.offHandItemId());
        sharedExternalConditions.put("mc.headItemId", snap.headItemId());
        sharedExternalConditions.put("mc.chestItemId", snap.chestItemId());
        sharedExternalConditions.put("mc.legsItemId", snap.legsItemId());
        sharedExternalConditions.put("mc.feetItemId", snap.feetItemId());
        sharedExternalConditions.put("mc.hasEquipmentSlot", collectOccupiedEquipmentSlots(snap));
        sharedExternalConditions.put("mc.hasItemSlot", collectOccupiedItemSlots(snap));
        // Each non-blank item id adds a key made from the prefix plus the id, for example
        // "mc.headItem." + "abc" gives "mc.headItem.abc" → true. Hand items also get the
        // right/left alias keys.
        putItemFlag(snap.mainHandItemId(), "mc.mainHandItem.", "mc.rightHandItem.");
        putItemFlag(snap.offHandItemId(), "mc.offHandItem.", "mc.leftHandItem.");
        putItemFlag(snap.headItemId(), "mc.headItem.");
        putItemFlag(snap.chestItemId(), "mc.chestItem.");
        putItemFlag(snap.legsItemId(), "mc.legsItem.");
        putItemFlag(snap.feetItemId(), "mc.feetItem.");
    }

    private void putItemFlag(String itemId, String prefix, String... extraPrefixes) {
        // Blank or null ids add nothing, so an empty slot produces no key rather than a false
        // entry.
        if (itemId == null || itemId.isBlank()) return;
        sharedExternalConditions.put(prefix + itemId, Boolean.TRUE);
        for (String extraPrefix : extraPrefixes) sharedExternalConditions.put(extraPrefix + itemId, Boolean.TRUE);
    }

    private List<Integer> collectOccupiedEquipmentSlots(FrameSnapshot snap) {
        List<Integer> occupied = new ArrayList<>(4);
        // Slots are checked from feet to head, so the list is always in ascending index order.
        if (snap.feetItemId() != null && !snap.feetItemId().isBlank()) occupied.add(0);
        if (snap.legsItemId() != null && !snap.legsItemId().isBlank()) occupied.add(1);
        if (snap.chestItemId() != null && !snap.chestItemId().isBlank()) occupied.add(2);
        if (snap.headItemId() != null && !snap.headItemId().isBlank()) occupied.add(3);
        return occupied;
    }

    private List<Integer> collectOccupiedItemSlots(FrameSnapshot snap) {
        List<Integer> occupied = new ArrayList<>(2);
        if (snap.mainHandItemId() != null && !snap.mainHandItemId().isBlank()) occupied.add(0);
        if (snap.offHandItemId() != null && !snap.offHandItemId().isBlank()) occupied.add(1);
        return occupied;
    }

    /**
     * Seafloor walk and seafloor stand share the same in-water, grounded, not-swimming base. Walk
     * needs horizontal speed ≥ 0.03. Stand also needs vertical speed under 0.03, so a grounded
     * case that is slow horizontally but moving vertically is neither.
     */
    private boolean resolveSeafloorWalk(FrameSnapshot snap) {
        return snap.inWater() && snap.onGround() && !snap.swimming() && !snap.visuallySwimming() && snap.horizontalSpeed() >= 0.03f;
    }

    private boolean resolveSeafloorStand(FrameSnapshot snap) {
        return snap.inWater() && snap.onGround() && !snap.swimming() && !snap.visuallySwimming() && snap.horizontalSpeed() < 0.03f && Math.abs(snap.verticalSpeed()) < 0.03f;
    }

    /**
     * Paddling is blocked on the ladder, unlike shouldUseSwimState. Once in water and not walking
     * the floor, any one sign is enough, for example horizontal speed 0.025 while off the ground.
     */
    private boolean resolveSwimPaddling(FrameSnapshot snap) {
        if (!snap.inWater() || snap.elytraFlying() || snap.riding() || snap.sleeping() || snap.onLadder()) return false;
        if (resolveSeafloorWalk(snap)) return false;
        return snap.horizontalSpeed() >= 0.02f || snap.swimming() || snap.visuallySwimming() || snap.swimAmount() > 0.01f;
    }

    /**
     * With timeout 8 and count 3, timers 0–7.99 give "idle", 8 gives idle_1, 16 gives idle_2, 24
     * gives idle_3, and 32 wraps to idle_1. Each variant lasts one timeout period.
     */
    private String updateIdleCycle(float dt) {
        idleTimer += dt;
        if (idleTimer < idleTimeout) { wasIdle = true; return "idle"; }
        // wasIdle is false here only if a single frame crossed the whole timeout, so the cycle
        // starts from the first variant.
        if (!wasIdle) { wasIdle = true; idleCycleIndex = 0; }
        int totalAnims = Math.max(1, (int) idleAnimCount);
        int newIndex = (int) ((idleTimer - idleTimeout) / idleTimeout) % totalAnims;
        if (newIndex != idleCycleIndex) idleCycleIndex = newIndex;
        return "idle_" + (idleCycleIndex + 1);
    }

    private void updateBattleState(float dt, FrameSnapshot snap) {
        // Sleeping forces battle mode off every frame and clears suppression, so no manual or
        // automatic state survives sleep.
        if (snap.sleeping()) { battleModeActive = false; suppressAutoBattleUntilTriggerClear = false; resetBattleTime(); return; }
        if (battleModeActive && dt > 0f) {
            // Frame time becomes 20-per-second ticks. At dt 0.016 each frame adds 0.32, so four
            // frames give 1.28, which counts 1 tick and carries 0.28.
            battleTickRemainder += dt * 20f;
            int ticks = (int) battleTickRemainder;
            if (ticks > 0) { battleTimeTicks += ticks; battleTickRemainder -= ticks; }
        }
        int switchMode = resolveAutoSwitchMode();
        boolean triggerActive = snap.swingProgress() > 0f || snap.usingItem();
        // Suppression is cleared before the entry check, so one trigger-free frame is enough for
        // the next swing to start battle again.
        if (!triggerActive) suppressAutoBattleUntilTriggerClear = false;
        if (!battleModeActive) {
            if (switchMode != 0 && autoBattle && triggerActive && !suppressAutoBattleUntilTriggerClear) {
                battleModeActive = true; resetBattleTime();
            }
        } else if (switchMode == 1 && autoBattle) {
            // Exit needs more than the threshold. With 100, battle ends on the first frame where
            // the count passes 100, about 5 s after the last trigger.
            if (battleTimeTicks > Math.max(0, Math.round(battleResetTicks))) { battleModeActive = false; resetBattleTime(); }
        }
        // Any swing or item use restarts the timer, so the exit countdown measures time since the
        // last trigger, not since battle began.
        if (triggerActive) resetBattleTime();
    }

    private void resetBattleTime() { battleTimeTicks = 0; battleTickRemainder = 0f; }
    private boolean isUpperBodyEnabled() { return battleModeActive; }
    /**
     * Outside battle the single-bone path is always used. In battle it is used only when dual mode
     * has a hand parrying with a shield.
     */
    private boolean resolveSingleBoneMode(boolean battleMode, boolean dualMode, String rightState, String leftState) {
        if (!battleMode) return true;
        if (!dualMode) return false;
        if ("shield_parry".equals(rightState) || "shield_parry".equals(leftState)) return true;
        return false;
    }
    /**
     * Blank or null states put the weapon on the back only outside battle. In battle, swim, elytra
     * and flight show it in hand, while sleep, sneak and fall still put it on the back. For
     * example: battle with "walk" gives false, and no battle with "swim" gives true.
     */
    public static boolean resolveWeaponOnBack(boolean battleMode, String bodyState) {
        if (bodyState == null || bodyState.isBlank()) return !battleMode;
        if (battleMode) {
            if ("swim".equals(bodyState) || "elytra".equals(bodyState) || "fly_idle".equals(bodyState) || "fly_move".equals(bodyState)) return false;
        }
        return switch (bodyState) {
            case "sleep", "elytra", "fly_idle", "fly_move", "swim", "sneak_idle", "sneak_walk", "fall" -> true;
            default -> !battleMode;
        };
    }

    private int resolveAutoSwitchMode() {
        int rounded = Math.round(autoSwitchMode);
        // Math.round rounds halves up, so 1.5 becomes 2 and -0.3 becomes 0 before clamping.
        if (rounded < 0) return 0; if (rounded > 2) return 2;
        return rounded;
    }

    /**
     * Vetoes are checked first: a bow or crossbow in the main hand, off-hand spear bracing with an
     * empty main hand, or drawing a bow all force single mode. Otherwise dual mode follows the
     * default flag, a shield or food in either hand, an eat or drink action, or a 3D tool or spear
     * in both hands.
     */
    public static boolean resolveDualMode(FrameSnapshot snap, boolean defaultDualMode) {
        boolean offhandEmptyMainSpearBracing = isOffhandEmptyMainSpearBracing(snap);
        boolean mainHandSingleUpperBodyDominant = isMainHandSingleUpperBodyDominant(snap);
        boolean shieldInvolved = snap.mainHandItemType() == ITEM_SHIELD || snap.offHandItemType() == ITEM_SHIELD;
        boolean foodInvolved = snap.mainHandItemType() == ITEM_FOOD || snap.offHandItemType() == ITEM_FOOD || snap.useAction() == USE_EAT || snap.useAction() == USE_DRINK;
        boolean dualWeapons = isDualWeaponType(snap.mainHandItemType()) && isDualWeaponType(snap.offHandItemType());
        boolean bowDrawing = snap.usingItem() && snap.useAction() == USE_BOW;
        if (offhandEmptyMainSpearBracing || mainHandSingleUpperBodyDominant) return false;
        if (bowDrawing) return false;
        return defaultDualMode || shieldInvolved || foodInvolved || dualWeapons;
    }
    private boolean detectDualMode(FrameSnapshot snap) { return resolveDualMode(snap, defaultDualMode); }

    /**
     * First match wins: spear bracing, then attacks by main-hand item, then drawing with the main
     * hand, then held-item poses, ending in barehanded_up. An empty main hand attacking reports a
     * left punch only when the attacking hand is HAND_OFF.
     */
    public static String resolveUpperBodyMode(FrameSnapshot snap) {
        if (snap.usingItem() && snap.useAction() == USE_SPEAR && snap.mainHandItemType() == ITEM_SPEAR) return "bracing_up";
        if (isOffhandEmptyMainSpearBracing(snap)) return "bracing_up";
        if (snap.swingProgress() > 0f || snap.attacking()) {
            if (snap.mainHandItemType() == ITEM_EMPTY) return snap.attackHand() == HAND_OFF ? "punch_left_up" : "punch_right_up";
            if (snap.mainHandItemType() == ITEM_SPEAR) return "attack_spear_up";
            return switch (snap.mainHandItemType()) {
                case ITEM_3D_TOOL, ITEM_BOW, ITEM_CROSSBOW -> "attack_stick_up";
                default -> "attack_item_up";
            };
        }
        // USE_BOW with a main-hand crossbow reports the loaded pose if the loaded flag is already
        // set; otherwise it reports the draw.
        if (snap.usingItem() && snap.useAction() == USE_BOW && snap.useHand() == HAND_MAIN) {
            if (snap.mainHandItemType() == ITEM_CROSSBOW) {
                if (isCrossbowLoaded(snap, HAND_MAIN)) return "hold_crossbow_loaded_up";
                return "crossbow_draw_up";
            }
            return "bow_draw_up";
        }
        if (isCrossbowLoaded(snap, HAND_MAIN)) return "hold_crossbow_loaded_up";
        if (snap.mainHandItemType() == ITEM_CROSSBOW) return "hold_crossbow_up";
        if (snap.mainHandItemType() == ITEM_BOW) return "hold_bow_up";
        if (snap.mainHandItemType() == ITEM_SPEAR) return "hold_spear_up";
        if (snap.mainHandItemType() == ITEM_3D_TOOL) return "hold_stick_up";
        // This catch-all covers every item type not handled above, including shield, food, regular
        // and unrecognised codes, which all give the right-hand hold or the eat pose.
        if (isGenericUpperBodyHoldItemType(snap.mainHandItemType())) { 
            if (snap.usingItem() && (snap.useAction() == USE_EAT || snap.useAction() == USE_DRINK)) return "eat_up"; 
            return "hold_item_right"; 
        }
        return "barehanded_up";
    }
    private String detectUpperBodyMode(FrameSnapshot snap) { return resolveUpperBodyMode(snap); }
    private static boolean isCrossbowLoaded(FrameSnapshot snap, int hand) {
        if (hand == HAND_OFF) return snap.offHandItemType() == ITEM_CROSSBOW && snap.offHandCrossbowLoaded();
        return snap.mainHandItemType() == ITEM_CROSSBOW && snap.mainHandCrossbowLoaded();
    }
    private static boolean isMainHandSingleUpperBodyDominant(FrameSnapshot snap) { return snap.mainHandItemType() == ITEM_BOW || snap.mainHandItemType() == ITEM_CROSSBOW; }

    /**
     * An attack or use applies only when its recorded hand matches the given hand; otherwise the
     * held-item state is returned. Empty hands and bow or crossbow holds return null.
     */
    public static String resolveHandActionState(FrameSnapshot snap, int hand) {
        int handItemType = hand == HAND_OFF ? snap.offHandItemType() : snap.mainHandItemType();
        if ((snap.swingProgress() > 0f || snap.attacking()) && snap.attackHand() == hand) {
            return switch (handItemType) {
                case ITEM_SHIELD -> "attack_shield";
                case ITEM_SPEAR -> "attack_spear";
                case ITEM_3D_TOOL, ITEM_BOW, ITEM_CROSSBOW -> "attack_stick"; 
                case ITEM_REGULAR -> "attack_item";
                case ITEM_EMPTY -> "attack_bare";
                default -> "attack_bare"; 
            };
        }
        if (snap.usingItem() && snap.useHand() == hand) {
            // Bracing needs both a spear in this hand and the spear use action. A spear use action
            // with another item falls through to the default branch and then to the held-item
            // state.
            if (handItemType == ITEM_SPEAR && snap.useAction() == USE_SPEAR) return "bracing_spear";
            switch (snap.useAction()) {
                case USE_BLOCK:
                    return "shield_parry";
                case USE_BOW:
                    return handItemType == ITEM_CROSSBOW ? "crossbow_draw" : "bow_draw";
                case USE_EAT:
                case USE_DRINK:
                    return "eat";
                default:
                    // other use actions fall back to the held-item state
                    break;
            }
        }
        return switch (handItemType) {
            case ITEM_SHIELD -> "shield_hold";
            case ITEM_SPEAR -> "spear_hold";
            case ITEM_3D_TOOL -> "stick_hold";
            case ITEM_REGULAR -> "item_hold";
            case ITEM_FOOD -> "item_hold";
            default -> null;
        };
    }

    /**
     * Only regular and food items count as a generic held item, and a null snapshot gives false.
     */
    public static boolean resolveItemHoldFlag(FrameSnapshot snap, int hand) {
        if (snap == null) return false;
        int handItemType = hand == HAND_OFF ? snap.offHandItemType() : snap.mainHandItemType();
        return isGenericHeldItemType(handItemType);
    }

    public static boolean resolveItemWaveFlag(FrameSnapshot snap, int hand) {
        if (snap == null) return false;
        int handItemType = hand == HAND_OFF ? snap.offHandItemType() : snap.mainHandItemType();
        return isGenericHeldItemType(handItemType)
            && (snap.swingProgress() > 0f || snap.attacking())
            && snap.attackHand() == hand;
    }

    private String detectHandActionState(FrameSnapshot snap, int hand) { return resolveHandActionState(snap, hand); }
    /**
     * Matches only an off-hand spear being used for bracing while the main hand is empty.
     */
    private static boolean isOffhandEmptyMainSpearBracing(FrameSnapshot snap) { return snap.usingItem() && snap.useAction() == USE_SPEAR && snap.useHand() == HAND_OFF && snap.mainHandItemType() == ITEM_EMPTY && snap.offHandItemType() == ITEM_SPEAR; }
    private static boolean isDualWeaponType(int type) { return type == ITEM_3D_TOOL || type == ITEM_SPEAR; }
    public static boolean isGenericHeldItemType(int type) { return type == ITEM_REGULAR || type == ITEM_FOOD; }
    /**
     * Anything that is not empty, 3D tool, bow, crossbow or spear counts, including codes not
     * defined as constants here.
     */
    public static boolean isGenericUpperBodyHoldItemType(int type) { return type != ITEM_EMPTY && type != ITEM_3D_TOOL && type != ITEM_BOW && type != ITEM_CROSSBOW && type != ITEM_SPEAR; }

    @Override
    public void destroy() { resetState(); }

    /**
     * Resets the jump, idle, movement, yaw and battle state to the values a fresh node starts
     * with.
     */
    private void resetState() {
        jumpState = JumpState.GROUNDED; velY = 0f; rootY = 0f; prevJumpPressed = false;
        idleTimer = 0f; idleCycleIndex = 0; wasIdle = false; zeroTimer = 0f; moveTimer = 0f;
        prevBodyYaw = Float.NaN; yawSpeedSmoothed = 0f; yawTurning = false;
        battleModeActive = false; suppressAutoBattleUntilTriggerClear = false; resetBattleTime();
    }
}
