/*
 * Gathers the local player's input, motion, pose, equipment and mount state and pushes it into the
 * graph pipeline through feedPlayerState, and separately adjusts the render matrix stack for the
 * player avatar. Static volatile fields carry state between calls: the last horizontal position
 * and jump input for teleport and jump-edge detection, and a sleep hysteresis that keeps sleep
 * alignment alive for a few calls after the sleep signals vanish. resolveSleepAlignment and
 * computeSpecialStateTransform are shared by the feed path and the render path, so both follow the
 * same sleep state and root rotation rules. resetTracking returns that shared state to its initial
 * sentinels.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ModelConfig;
import jaltalix.DebugLog;
import jaltalix.ModelRenderer;
import jaltalix.PmxModel;

import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.core.playback.VmdPlayerRuntime;
import net.minecraft.class_10055;
import net.minecraft.class_10255;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_1835;
import net.minecraft.class_1839;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_5134;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Owns client-only player moulding around {@link GraphPipelineManager}: entity feed,
 * render-transform gates and entity root transforms.
 */
public final class CsmClientPlayerStateCoordinator {

  /**
   * Distance the root is shifted along each bed step component while sleeping; a step of 1 on X
   * and 0 on Z gives an offset of (0.45, 0, 0).
   */
  private static final float LEGACY_SLEEP_BED_OFFSET_METERS = 0.45f;
  /**
   * Number of consecutive resolveSleepAlignment calls with no sleep signal before stable sleeping
   * is dropped.
   */
  private static final int SLEEP_EXIT_STABILITY_FRAMES = 4;

  /** Walk/sprint reference speeds in blocks-per-second. */
  private static final float WALK_MPS = 4.317f;
  /**
   * Upper bound of the middle band in remapSpeed; above it the remapped value approaches 6
   * asymptotically.
   */
  private static final float SPRINT_MPS = 5.612f;

  /** Scale from blocks-per-tick horizontal velocity to the input of {@link #remapSpeed}. */
  private static final float BLOCKS_PER_TICK_TO_MPS = 43.17f;

  /** Teleport detection: if position jumps more than this distance in one frame, notify the pipeline. */
  private static final double TELEPORT_THRESHOLD = 5.0;

  /**
   * NaN marks "no previous sample", so the first feed after a reset never reports a teleport.
   */
  private static volatile double prevEntityX = Double.NaN;
  private static volatile double prevEntityZ = Double.NaN;
  /**
   * Previous jump input, used to turn the held input into a one-frame jumpStart edge.
   */
  private static volatile boolean prevJumping;

  /**
   * Hysteresis flag: set as soon as any sleep signal appears, cleared only after
   * SLEEP_EXIT_STABILITY_FRAMES quiet calls in a row.
   */
  private static volatile boolean stableSleeping;
  private static volatile int sleepExitFrames;
  /**
   * Bed step and yaw remembered from the last call that had a bed direction, reused during the
   * exit countdown when the bed direction is null.
   */
  private static volatile int lastSleepBedStepX;
  private static volatile int lastSleepBedStepZ;
  private static volatile float lastSleepYaw;

  private CsmClientPlayerStateCoordinator() {}

  /**
   * sleepYaw is in radians; rootOffset is the bed step times LEGACY_SLEEP_BED_OFFSET_METERS with Y
   * always zero.
   */
  record SleepAlignment(
      boolean active, float sleepYaw, int bedStepX, int bedStepZ, Vector3f rootOffset) {}

  /**
   * finalRootRotation includes the body yaw, entityRotation is that rotation with the body yaw
   * factored out, and the entity fields stay identity and zero when inactive.
   */
  record SpecialStateTransform(
      boolean active,
      Quaternionf finalRootRotation,
      Vector3f rootOffset,
      Quaternionf entityRotation,
      Vector3f entityOffset) {}

  /**
   * Restores every tracking field to its initial value, including the NaN position sentinels, so
   * the next feed skips teleport detection.
   */
  public static void resetTracking() {
    prevJumping = false;
    prevEntityX = Double.NaN;
    prevEntityZ = Double.NaN;
    stableSleeping = false;
    sleepExitFrames = 0;
    lastSleepBedStepX = 0;
    lastSleepBedStepZ = 0;
    lastSleepYaw = 0f;
  }

  /**
   * Null arguments are ignored. Local offsets are applied first, then the entity state transform
   * with avatar.field_53528 as the target id, so the latter's translation and rotation act in the
   * already shifted frame.
   */
  public static void applyAvatarRenderAdjustments(
      class_4587 matrices, class_10055 avatar, float bodyYawDeg) {
    if (matrices == null || avatar == null) {
      return;
    }
    applyAvatarVanillaLocalOffsets(matrices, avatar, bodyYawDeg);
    applyEntityStateTransform(matrices, avatar.field_53528, bodyYawDeg);
  }

  /**
   * Returns before touching any tracking field when there is no player or pipeline, so those
   * fields keep their last values across such frames.
   */
  public static void feedPlayerState() {
    class_310 mc = class_310.method_1551();
    class_746 player = mc.field_1724;
    GraphPipelineManager gp = CsmClientRuntime.graphPipeline();
    ModelConfig cfg = CsmClientRuntime.config();
    if (player == null || gp == null) {
      return;
    }

    float tickDelta = mc.method_61966().method_60637(false);

    // After a camera switch the previous position and jump input are taken from this frame, so the
    // switch can produce neither a teleport notice nor a jumpStart; the pipeline itself is
    // resynced after the feed below.
    boolean cameraSwitchExitedThisFrame = CsmClientFrameCoordinator.consumeCameraSwitchResync();
    if (cameraSwitchExitedThisFrame) {
      prevEntityX = player.method_23317();
      prevEntityZ = player.method_23321();
      prevJumping = player.field_3913.field_54155.comp_3163();
    }

    double entityX = player.method_23317();
    double entityZ = player.method_23321();
    boolean teleportedThisFrame = false;
    // Squared distance is compared with the squared threshold, avoiding a square root: dx=3, dz=4
    // gives 25, not above 25, so no teleport; dx=4, dz=4 gives 32 and notifies.
    if (!Double.isNaN(prevEntityX)) {
      double dx = entityX - prevEntityX;
      double dz = entityZ - prevEntityZ;
      if (dx * dx + dz * dz > TELEPORT_THRESHOLD * TELEPORT_THRESHOLD) {
        teleportedThisFrame = true;
      }
    }
    prevEntityX = entityX;
    prevEntityZ = entityZ;
    if (teleportedThisFrame) {
      gp.notifyTeleport();
    }

    class_241 movement = player.field_3913.method_3128();
    float strafe = movement.field_1342;
    float forward = movement.field_1343;

    // Input magnitude; at or below 0.0001 it counts as no input, leaving relative direction and
    // target speed at zero.
    float magnitude = (float) Math.sqrt(strafe * strafe + forward * forward);

    boolean shiftDown = player.field_3913.field_54155.comp_3164();
    boolean flying = player.method_31549().field_7479;

    boolean usingItem = player.method_6115();
    // First-person handling needs both the view check and the config flag; a null config always
    // means the third-person path.
    boolean firstPersonView =
        mc.field_1690.method_31044().method_31034() && cfg != null && cfg.firstPerson;
    boolean vmdPlaying = VmdPlayerRuntime.snapshot().active();

    // While VMD playback is active the raw current yaw, pitch and body yaw are used instead of
    // values blended with the previous ones by tickDelta.
    float cameraYawDeg = vmdPlaying
        ? player.method_36454()
        : class_3532.method_17821(tickDelta, player.field_5982, player.method_36454());
    float cameraPitchDeg = vmdPlaying
        ? player.method_36455()
        : class_3532.method_16439(tickDelta, player.field_6004, player.method_36455());
    // In first person the body yaw follows the camera yaw.
    float bodyYawDeg = firstPersonView
        ? cameraYawDeg
        : vmdPlaying ? player.field_6283 : class_3532.method_17821(tickDelta, player.field_6220, player.field_6283);
    // Yaw degrees are negated before conversion, so cameraYaw and headYaw carry the opposite sign
    // to the degree values; pitch keeps its sign.
    float cameraYaw = (float) Math.toRadians(-cameraYawDeg);
    float cameraPitch = (float) Math.toRadians(cameraPitchDeg);
    float headYaw = (float) Math.toRadians(-bodyYawDeg);
    // Called every frame, which advances the sleep exit countdown even when the result ends up
    // unused.
    SleepAlignment sleepAlignment = resolveSleepAlignment(player, headYaw);

    float relForward = 0f;
    float relStrafe = 0f;
    // Normalises the input and rotates it by the camera yaw: forward=1, strafe=0 at cameraYaw 0
    // gives relForward 1, relStrafe 0; at cameraYaw π/2 it gives relForward 0, relStrafe -1.
    if (magnitude > 0.0001f) {
      float inputX = forward / magnitude;
      float inputY = strafe / magnitude;
      float cosYaw = (float) Math.cos(cameraYaw);
      float sinYaw = (float) Math.sin(cameraYaw);
      relForward = inputX * cosYaw + inputY * sinYaw;
      relStrafe = -inputX * sinYaw + inputY * cosYaw;
    }

    class_243 velocity = player.method_18798();
    // Per-tick velocity components times 20 give per-second values for the pipeline.
    float vx20 = (float) (velocity.field_1352 * 20.0);
    float vy20 = (float) (velocity.field_1351 * 20.0);
    float vz20 = (float) (velocity.field_1350 * 20.0);

    float horizontalSpeedBps =
        (float) Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
    // Example: 0.1 blocks per tick horizontally becomes 4.317 here and remaps to 2.0.
    float horizontalSpeedMps = horizontalSpeedBps * BLOCKS_PER_TICK_TO_MPS;
    float actualSpeedMps = remapSpeed(horizontalSpeedMps);

    float targetSpeedMps = 0f;
    // With input present, the target comes from the movement attribute through the same scale and
    // remap, and the actual speed is raised to at least that target.
    if (magnitude > 0.0001f) {
      double moveAttr = player.method_45325(class_5134.field_23719);
      targetSpeedMps = remapSpeed((float) (moveAttr * BLOCKS_PER_TICK_TO_MPS));
      actualSpeedMps = Math.max(actualSpeedMps, targetSpeedMps);

      // While sneaking or using an item the target is scaled by horizontal speed over the
      // attribute, clamped to 0..1: attribute 0.1 with horizontal 0.03 gives a factor of 0.3.
      if ((shiftDown || usingItem) && moveAttr > 0.0001) {
        float scaleFactor = Math.max(0f, Math.min(horizontalSpeedBps / (float) moveAttr, 1f));
        targetSpeedMps *= scaleFactor;
      }
    }

    boolean rawJumping = player.field_3913.field_54155.comp_3163();
    // True only on the first frame the jump input is held.
    boolean jumpStart = rawJumping && !prevJumping;
    prevJumping = rawJumping;

    ModelRenderer renderer = CsmWorldRendererAccess.current();
    boolean isSprintingEntity = player.method_5624();
    // Without a renderer the sprint flag reaches only the pipeline.
    if (renderer != null) {
      renderer.setSprinting(isSprintingEntity);
    }

    boolean swimming = player.method_5681();
    boolean isFallFlyingEntity = player.method_6128();
    boolean attacking = player.field_6252;
    int useItemTicks = player.method_6014();
    float fallDistanceEntity = (float) player.field_6017;

    boolean isRidingEntity = player.method_5765();
    String ridingId = "";
    boolean hasMount = false;
    boolean isSelf = false;
    boolean hasSaddle = false;
    boolean hasChest = false;
    // ridingId stays "" and the mount flags false unless a vehicle exists; the flags are filled
    // only when the vehicle is a class_10255, with isSelf comparing its method_5642 result to this
    // player.
    if (isRidingEntity) {
      class_1297 vehicle = player.method_5854();
      if (vehicle != null) {
        ridingId = class_7923.field_41177.method_10221(vehicle.method_5864()).toString();
        if (vehicle instanceof class_10255 mount) {
          hasMount = true;
          isSelf = mount.method_5642() == player;
          hasSaddle = mount.method_64491(0);
          hasChest = mount.method_64491(1);
        }
      }
    }

    // An active sleep alignment replaces the head yaw with the bed yaw for everything fed below.
    float effectiveHeadYaw = sleepAlignment.active() ? sleepAlignment.sleepYaw() : headYaw;
    boolean onLadder = player.method_6101();
    boolean isFlyingEntity = player.method_31549().field_7479;

    // Swing progress is binary here: 1 while the swing flag is set, otherwise 0.
    float swingProgress = player.field_6252 ? 1.0f : 0.0f;
    int activeHand = 0;
    if (player.field_6252) {
      // Hand codes: 0 when not swinging, 2 for class_1268.field_5810, 1 otherwise; useHandInt
      // below uses the same 1/2 scheme.
      activeHand = player.field_6266 == class_1268.field_5810 ? 2 : 1;
    }

    class_1799 mainItem = player.method_6047();
    class_1799 offItem = player.method_6079();
    int mainItemCat = classifyItem(mainItem);
    int offItemCat = classifyItem(offItem);
    // Charged state is checked only for class_1764 items, which classifyItem maps to 7.
    boolean mainCharged = mainItem.method_7909() instanceof class_1764 && class_1764.method_7781(mainItem);
    boolean offCharged = offItem.method_7909() instanceof class_1764 && class_1764.method_7781(offItem);

    String mainId = getItemRegistryId(mainItem);
    String offId = getItemRegistryId(offItem);
    String headId = getItemRegistryId(player.method_6118(class_1304.field_6169));
    String chestId = getItemRegistryId(player.method_6118(class_1304.field_6174));
    String legsId = getItemRegistryId(player.method_6118(class_1304.field_6172));
    String feetId = getItemRegistryId(player.method_6118(class_1304.field_6166));

    int useAction = 0;
    int useHandInt = 0;
    if (usingItem) {
      class_1839 ua = player.method_6030().method_7976();
      // Use action codes 1 to 5, with two enum values sharing 2; they differ from classifyItem's
      // categories for the same actions, where field_8951 gives 6 rather than 5.
      int actValue = switch (ua) {
        case field_8949 -> 1;
        case field_8953, field_8947 -> 2;
        case field_8950 -> 3;
        case field_8946 -> 4;
        case field_8951 -> 5;
        default -> 0;
      };
      useAction = actValue;
      useHandInt = player.method_6058() == class_1268.field_5810 ? 2 : 1;
    }

    // Equipment ids are pushed before the main state feed; empty slots yield "".
    gp.setEquippedItemIds(mainId, offId, headId, chestId, legsId, feetId);

    float playerY = (float) player.method_23318();
    boolean onGround = player.method_24828();
    boolean inWater = player.method_5799();
    boolean visuallySwimming = player.method_20232();
    float swimAmount = player.method_6024(tickDelta);
    // Water level is the player's Y while in water, otherwise 0.
    float waterLevel = inWater ? (float) player.method_23318() : 0f;

    // Ground distance stays 0 on the ground or without a world; in the air a ray is cast 32 down
    // from a point shifted horizontally by six ticks of velocity, and a miss reports the 32 cap.
    float distToGround = 0f;
    if (!onGround && player.method_73183() != null) {
      class_243 vel = player.method_18798();
      class_243 rayStart = player.method_73189();
      rayStart = rayStart.method_1031(vel.field_1352 * 6.0, 0, vel.field_1350 * 6.0);
      class_243 rayEnd = rayStart.method_1031(0, -32.0, 0);
      class_3965 hit = player.method_73183().method_17742(
          new class_3959(rayStart, rayEnd, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
      if (hit.method_17783() == class_239.class_240.field_1332) {
        // Start Y minus hit Y: a ray starting 3.5 above the hit surface gives 3.5.
        distToGround = (float) (rayStart.field_1351 - hit.method_17784().field_1351);
      } else {
        distToGround = 32.0f;
      }
    }

    // A null config counts as the "base" flow.
    String activeFlow = cfg != null ? ModelConfig.normalizePipelineFlow(cfg.pipelineFlowProfile) : "base";
    boolean isBaseFlow = "base".equals(activeFlow);

    Quaternionf entityRotation = new Quaternionf().identity();
    Vector3f entityOffset = new Vector3f();

    // Base flow keeps the identity root transform
    if (!isBaseFlow) {
      // Root transform mode takes the full special-state rotation and offset; otherwise only a yaw
      // rotation is fed, which is the sleep yaw when sleep alignment is active.
      if (cfg != null && cfg.isRootTransform()) {
        SpecialStateTransform specialTransform =
            computeSpecialStateTransform(
                player, headYaw, cameraPitch, inWater, tickDelta, sleepAlignment);
        entityRotation.set(specialTransform.finalRootRotation());
        entityOffset.set(specialTransform.rootOffset());
      } else {
        entityRotation.rotationY(effectiveHeadYaw);
      }
    }

    // Arguments are positional and must match feedMinecraftState's parameter order; inWater,
    // onGround and the sleep flag each fill more than one slot, and position uses
    // tickDelta-interpolated coordinates.
    gp.feedMinecraftState(
        new float[] {relForward, relStrafe},
        targetSpeedMps,
        jumpStart,
        shiftDown,
        flying,
        cameraYaw,
        cameraPitch,
        playerY,
        inWater,
        waterLevel,
        onGround,
        effectiveHeadYaw,
        (float) class_3532.method_16436(tickDelta, player.field_6038, player.method_23317()),
        (float) class_3532.method_16436(tickDelta, player.field_5971, player.method_23318()),
        (float) class_3532.method_16436(tickDelta, player.field_5989, player.method_23321()),
        isSprintingEntity,
        swimming,
        visuallySwimming,
        inWater,
        isFallFlyingEntity,
        attacking,
        usingItem,
        useItemTicks,
        fallDistanceEntity,
        swimAmount,
        horizontalSpeedBps,
        hasMount,
        isSelf,
        hasSaddle,
        hasChest,
        isRidingEntity,
        sleepAlignment.active(),
        onLadder,
        onGround,
        isFlyingEntity,
        swingProgress,
        mainItemCat,
        offItemCat,
        mainCharged,
        offCharged,
        useAction,
        activeHand,
        useHandInt,
        ridingId,
        distToGround,
        actualSpeedMps,
        entityRotation.x,
        entityRotation.y,
        entityRotation.z,
        entityRotation.w,
        entityOffset.x,
        entityOffset.y,
        entityOffset.z,
        sleepAlignment.active(),
        sleepAlignment.sleepYaw(),
        sleepAlignment.bedStepX(),
        sleepAlignment.bedStepZ(),
        sleepAlignment.rootOffset().x,
        sleepAlignment.rootOffset().y,
        sleepAlignment.rootOffset().z,
        vx20,
        vy20,
        vz20);

    // Resync runs after the feed, so the pipeline already holds this frame's state when it
    // realigns.
    if (cameraSwitchExitedThisFrame) {
      gp.resyncAfterCameraSwitch();
    }

    gp.setRuntimeFrameExtras(CsmPhysicsModeRuntimeState.getMode(), firstPersonView, tickDelta);
  }

  /**
   * Acts only with an active pipeline, a state transform mode that normalises to "entity", and a
   * target id equal to the local player's id.
   */
  public static void applyEntityStateTransform(
      class_4587 matrices, int targetEntityId, float bodyYawDeg) {
    GraphPipelineManager gp = CsmClientRuntime.graphPipeline();
    ModelConfig cfg = CsmClientRuntime.config();
    if (matrices == null || gp == null || !gp.isActive()) return;
    if (cfg == null || !"entity".equals(ModelConfig.normalizeStateTransform(cfg.stateTransformMode))) return;

    class_310 mc = class_310.method_1551();
    class_746 player = mc.field_1724;
    if (player == null || player.method_5628() != targetEntityId) return;

    float tickDelta = mc.method_61966().method_60637(false);
    float yaw = (float) Math.toRadians(-bodyYawDeg);
    // Pitch here is the current value, not blended by tickDelta as in feedPlayerState.
    float pitch = (float) Math.toRadians(player.method_36455());
    // Shares the sleep hysteresis with feedPlayerState, so each call here also counts toward the
    // exit countdown.
    SleepAlignment sleepAlignment = resolveSleepAlignment(player, yaw);
    SpecialStateTransform specialTransform =
        computeSpecialStateTransform(
            player, yaw, pitch, player.method_5799(), tickDelta, sleepAlignment);

    // Inactive states leave the matrix untouched; translation is applied before rotation, so the
    // offset is not turned by the rotation.
    if (!specialTransform.active()) return;
    matrices.method_46416(
        specialTransform.entityOffset().x,
        specialTransform.entityOffset().y,
        specialTransform.entityOffset().z);
    matrices.method_22907(specialTransform.entityRotation());
  }

  /**
   * Adds up to two translations: a lift of field_53453 * 2/16 when field_53410 is set (1.0 gives
   * 0.125), and a centring offset when field_53403 is positive.
   */
  private static void applyAvatarVanillaLocalOffsets(
      class_4587 matrices, class_10055 avatar, float bodyYawDeg) {
    if (avatar.field_53410) {
      matrices.method_46416(0.0f, avatar.field_53453 * 2.0f / 16.0f, 0.0f);
    }
    if (avatar.field_53403 > 0.0f) {
      Vector3f centerOffset = resolveDynamicCenteringOffset(avatar, bodyYawDeg);
      // Keyed per avatar id; the message is built inside a lambda that recomputes its helper
      // values independently of centerOffset.
      DebugLog.logOnce(
          "avatar_dynamic_center_offset_" + avatar.field_53528,
          () ->
              "[JaltaLix] Dynamic center offset: id="
                  + avatar.field_53528
                  + " bodyRotDeg="
                  + DebugLog.formatFloat(bodyYawDeg)
                  + " swimAmount="
                  + DebugLog.formatFloat(avatar.field_53403)
                  + " visual="
                  + avatar.field_53412
                  + " inWater="
                  + avatar.field_53458
                  + " bboxH="
                  + DebugLog.formatFloat(avatar.field_53330)
                  + " bboxW="
                  + DebugLog.formatFloat(avatar.field_53329)
                  + " eyeH="
                  + DebugLog.formatFloat(avatar.field_53331)
                  + " rendererScale="
                  + DebugLog.formatFloat(resolveCurrentRendererScale())
                  + " pmxCenter="
                  + DebugLog.formatVec3(
                      resolveActiveModelAabbCenter().x,
                      resolveActiveModelAabbCenter().y,
                      resolveActiveModelAabbCenter().z)
                  + " pmxCenterY="
                  + DebugLog.formatFloat(resolveActiveModelAabbCenterY())
                  + " pmxHeight="
                  + DebugLog.formatFloat(resolveActiveModelAabbHeight())
                  + " targetCenter="
                  + DebugLog.formatVec3(0.0, avatar.field_53330 * 0.5f, 0.0)
                  + " stateRotDeg="
                  + DebugLog.formatVec3(
                      resolveSwimStateRotationDegrees(avatar).x,
                      resolveSwimStateRotationDegrees(avatar).y,
                      resolveSwimStateRotationDegrees(avatar).z)
                  + " rotatedCenter="
                  + DebugLog.formatVec3(
                      resolveRotatedSwimModelCenter(avatar).x,
                      resolveRotatedSwimModelCenter(avatar).y,
                      resolveRotatedSwimModelCenter(avatar).z)
                  + " pitchDeg="
                  + DebugLog.formatFloat(avatar.field_53448)
                  + " bodyYawRad="
                  + DebugLog.formatFloat((float) Math.toRadians(-bodyYawDeg))
                  + " offset="
                  + DebugLog.formatVec3(centerOffset.x, centerOffset.y, centerOffset.z));
      matrices.method_46416(centerOffset.x, centerOffset.y, centerOffset.z);
    }
  }

  /**
   * Moves the rotated model centre onto the box centre: (0, field_53330/2, 0) minus the
   * swim-rotated centre, then rotated by the negated body yaw in radians. Height 0.6 with rotated
   * centre (0, 0.2, 0.9) gives (0, 0.1, -0.9) before the yaw.
   */
  private static Vector3f resolveDynamicCenteringOffset(class_10055 avatar, float bodyYawDeg) {
    return new Vector3f(0.0f, avatar.field_53330 * 0.5f, 0.0f)
        .sub(resolveRotatedSwimModelCenter(avatar), new Vector3f())
        .rotateY((float) Math.toRadians(-bodyYawDeg));
  }

  /**
   * Centre in renderer-scaled units: X and Z are box midpoints, Y is getCenterY(). Without a model
   * it returns the unscaled fallback (0, 0.9, 0).
   */
  private static Vector3f resolveActiveModelAabbCenter() {
    PmxModel model = CsmClientRuntime.model();
    float scale = resolveCurrentRendererScale();
    if (model == null) {
      return new Vector3f(0.0f, 0.9f, 0.0f);
    }
    return new Vector3f(
        (model.getMinX() + model.getMaxX()) * 0.5f * scale,
        model.getCenterY() * scale,
        (model.getMinZ() + model.getMaxZ()) * 0.5f * scale);
  }

  private static float resolveActiveModelAabbCenterY() {
    return resolveActiveModelAabbCenter().y;
  }

  /**
   * Without a model the height falls back to 1.8, unscaled.
   */
  private static float resolveActiveModelAabbHeight() {
    PmxModel model = CsmClientRuntime.model();
    float scale = resolveCurrentRendererScale();
    return model != null ? model.getHeight() * scale : 1.8f;
  }

  /**
   * Falls back to 1.0 when no renderer is current.
   */
  private static float resolveCurrentRendererScale() {
    ModelRenderer renderer = CsmWorldRendererAccess.current();
    return renderer != null ? renderer.getDefaultScale() : 1.0f;
  }

  private static Vector3f resolveRotatedSwimModelCenter(class_10055 avatar) {
    return resolveSwimStateRotation(avatar).transform(resolveActiveModelAabbCenter(), new Vector3f());
  }

  /**
   * Identity when field_53403 is not positive; otherwise the angle goes from 0 toward -90 (or -90
   * minus field_53448 when field_53458 is set) by field_53403, and the X rotation uses the negated
   * angle, so a full amount with the flag off turns +90 degrees.
   */
  private static Quaternionf resolveSwimStateRotation(class_10055 avatar) {
    Quaternionf rotation = new Quaternionf().identity();
    if (avatar.field_53403 > 0.0f) {
      float angle =
          class_3532.method_16439(
              avatar.field_53403,
              0.0f,
              avatar.field_53458 ? -90.0f - avatar.field_53448 : -90.0f);
      rotation.rotateX((float) Math.toRadians(-angle));
    }
    return rotation;
  }

  /**
   * Degree form of the same angle, used for logging; it must stay in step with
   * resolveSwimStateRotation.
   */
  private static Vector3f resolveSwimStateRotationDegrees(class_10055 avatar) {
    if (avatar.field_53403 > 0.0f) {
      float angle =
          class_3532.method_16439(
              avatar.field_53403,
              0.0f,
              avatar.field_53458 ? -90.0f - avatar.field_53448 : -90.0f);
      return new Vector3f(-angle, 0.0f, 0.0f);
    }
    return new Vector3f(0.0f, 0.0f, 0.0f);
  }

  /**
   * Starts from the body yaw and applies at most one special state, checked in order: sleep, then
   * the method_6128 state, then swimming.
   */
  private static SpecialStateTransform computeSpecialStateTransform(
      class_746 player,
      float bodyYaw,
      float bodyPitch,
      boolean inWater,
      float tickDelta,
      SleepAlignment sleepAlignment) {
    Quaternionf baseRotation = new Quaternionf().rotationY(bodyYaw);
    Quaternionf finalRotation = new Quaternionf(baseRotation);
    Vector3f rootOffset = new Vector3f();
    boolean active = false;

    // Sleep discards the body yaw and uses the sleep yaw, then 90 degrees about Z and 270 about Y.
    if (sleepAlignment.active()) {
      finalRotation.identity()
          .rotateY(sleepAlignment.sleepYaw())
          .rotateZ((float) Math.toRadians(90.0))
          .rotateY((float) Math.toRadians(270.0));
      rootOffset.set(sleepAlignment.rootOffset());
      active = true;
    } else if (player.method_6128()) {
      // The blend grows with the square of elapsed ticks: t=5 gives 0.25, and t of 10 or more
      // gives 1.
      float elytraT = player.method_6003() + tickDelta;
      float blend = class_3532.method_15363(elytraT * elytraT / 100.0f, 0.0f, 1.0f);
      finalRotation.rotateX(-blend * ((float) Math.toRadians(-90.0) - bodyPitch));
      class_243 viewVec = player.method_5828(tickDelta);
      class_243 velocity = player.method_18798();
      // Skipped when either vector is near zero, where normalising is undefined; the twist is acos
      // of the absolute dot, so at most 90 degrees, with its sign from the XZ cross product.
      if (velocity.method_37268() > 1.0e-5 && viewVec.method_37268() > 1.0e-5) {
        double align =
            velocity.method_61890().method_1029().method_1026(viewVec.method_61890().method_1029());
        double cross = velocity.field_1352 * viewVec.field_1350 - velocity.field_1350 * viewVec.field_1352;
        finalRotation.rotateY((float) (Math.signum(cross) * Math.acos(Math.min(1.0, Math.abs(align)))));
      }
      active = true;
    } else {
      // Swimming tilt is considered only when neither sleep nor the previous state applied.
      float swimAmount = player.method_6024(tickDelta);
      if (swimAmount > 0.0f) {
        float swimAngle =
            class_3532.method_16439(
                swimAmount, 0.0f, inWater ? -90.0f - player.method_36455() : -90.0f);
        finalRotation.rotateX((float) Math.toRadians(-swimAngle));
        active = true;
      }
    }

    Quaternionf entityRotation = new Quaternionf().identity();
    Vector3f entityOffset = new Vector3f();
    if (active) {
      // finalRotation times the inverse body yaw, so entityRotation multiplied by the base yaw
      // gives finalRotation back.
      entityRotation.set(finalRotation).mul(new Quaternionf(baseRotation).invert());
      entityOffset.set(rootOffset);
    }

    // rootOffset is copied so the two record fields do not share one vector.
    return new SpecialStateTransform(
        active, finalRotation, new Vector3f(rootOffset), entityRotation, entityOffset);
  }

  /**
   * A null player resets the hysteresis and returns an inactive alignment.
   */
  private static SleepAlignment resolveSleepAlignment(class_746 player, float fallbackYaw) {
    if (player == null) {
      stableSleeping = false;
      sleepExitFrames = 0;
      lastSleepBedStepX = 0;
      lastSleepBedStepZ = 0;
      lastSleepYaw = fallbackYaw;
      return new SleepAlignment(false, fallbackYaw, 0, 0, new Vector3f());
    }

    class_2350 bedDirection = player.method_18401();
    boolean sleepingNow = player.method_6113();
    boolean sleepPose = player.method_18376() == class_4050.field_18078;
    // Any one of three signals counts as sleeping.
    boolean stateSleeping = sleepingNow || sleepPose || bedDirection != null;
    boolean wasStableSleeping = stableSleeping;

    if (stateSleeping) {
      stableSleeping = true;
      sleepExitFrames = 0;
      if (bedDirection != null) {
        lastSleepBedStepX = bedDirection.method_10148();
        lastSleepBedStepZ = bedDirection.method_10165();
        lastSleepYaw = (float) Math.toRadians(-bedDirection.method_10144());
      } else if (!wasStableSleeping) {
        lastSleepYaw = fallbackYaw;
      }
    } else if (stableSleeping) {
      // Each quiet call counts; the fourth consecutive one clears the state, and the alignment is
      // inactive from that call on.
      sleepExitFrames++;
      if (sleepExitFrames >= SLEEP_EXIT_STABILITY_FRAMES) {
        stableSleeping = false;
        sleepExitFrames = 0;
        lastSleepBedStepX = 0;
        lastSleepBedStepZ = 0;
        lastSleepYaw = fallbackYaw;
      }
    }

    if (!stableSleeping) {
      return new SleepAlignment(false, fallbackYaw, 0, 0, new Vector3f());
    }

    // During the countdown the bed direction is null, so the remembered yaw and steps are used.
    float sleepYaw = bedDirection != null ? (float) Math.toRadians(-bedDirection.method_10144()) : lastSleepYaw;
    int bedStepX = bedDirection != null ? bedDirection.method_10148() : lastSleepBedStepX;
    int bedStepZ = bedDirection != null ? bedDirection.method_10165() : lastSleepBedStepZ;
    Vector3f rootOffset = new Vector3f(
        bedStepX * LEGACY_SLEEP_BED_OFFSET_METERS,
        0.0f,
        bedStepZ * LEGACY_SLEEP_BED_OFFSET_METERS);
    return new SleepAlignment(true, sleepYaw, bedStepX, bedStepZ, rootOffset);
  }

  /**
   * Piecewise remap: 0..4.317 scales to 0..2 (2/4.317 ≈ 0.46328), 4.317..5.612 maps to 2..4
   * (2/1.295 ≈ 1.5444), continuous at both joints; beyond that it approaches 6, so 7.612 gives
   * about 5.26. Non-positive input gives 0.
   */
  private static float remapSpeed(float blocksPerSecond) {
    if (blocksPerSecond <= 0f) {
      return 0f;
    } else if (blocksPerSecond <= WALK_MPS) {
      return blocksPerSecond * 0.4632847f;
    } else if (blocksPerSecond <= SPRINT_MPS) {
      return 2f + (blocksPerSecond - WALK_MPS) * 1.5444014f;
    } else {
      return 4f + 2f * (1f - (float) Math.exp(-(blocksPerSecond - SPRINT_MPS) / 2f));
    }
  }

  /**
   * Category codes for the pipeline: 0 for empty, then class checks, then use animation, then the
   * component check, else 1; the first match wins, so a class match overrides the animation codes
   * 5 and 6.
   */
  private static int classifyItem(class_1799 stack) {
    if (stack.method_7960()) return 0;

    class_1792 item = stack.method_7909();
    if (item instanceof class_1819) return 3;
    if (item instanceof class_1753) return 4;
    if (item instanceof class_1764) return 7;
    if (item instanceof class_1835) return 2;

    class_1839 anim = stack.method_7976();
    if (anim == class_1839.field_8951) return 6;
    if (anim == class_1839.field_8950 || anim == class_1839.field_8946) return 5;

    if (stack.method_7909().method_57347().method_57832(class_9334.field_50077)) return 2;
    return 1;
  }

  /**
   * Returns "" for null or empty stacks and when the registry lookup yields null.
   */
  private static String getItemRegistryId(class_1799 stack) {
    if (stack == null || stack.method_7960()) return "";
    class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
    return id != null ? id.toString() : "";
  }

}
