/*
 * Schedules and runs VMD motion playback for the client, with an optional camera track and
 * background music, and turns the camera track into a world-space camera for rendering. schedule
 * builds a request and holds it for a start delay; tick counts the hold down, then starts the
 * shared VmdPlayerRuntime, loads the native camera track and keeps the BGM aligned each tick until
 * the runtime reports it is no longer active. Render code then calls sampleWorldCamera or the
 * projection helpers, which evaluate the native camera at the runtime's current frame and place it
 * around the player. A pending request and an active request are never both set, and every public
 * method is synchronized on the controller, so the private helpers run under that lock.
 */
package net.norterio.jaltalix.client.playback;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import jaltalix.ModelConfig;
import jaltalix.ModelRenderer2;
import jaltalix.NativeEngine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.core.playback.CameraBenchmarkTrack;
import net.norterio.jaltalix.core.playback.VmdPlayerRuntime;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5498;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class VmdPlaybackController {
    /**
     * The start hold is 60 ticks, which the code converts at 20 ticks per second to 3 seconds.
     */
    private static final int START_DELAY_TICKS = 60;
    private static final float START_DELAY_SECONDS = START_DELAY_TICKS / 20.0f;
    private static final boolean FORCE_DEBUG_CAMERA_SAMPLE = false;

    /**
     * Non-null from the moment playback starts until stop; schedule, startPendingPlayback and the
     * benchmark toggle clear or hand over pendingPlayback first, so this and pendingPlayback are
     * never both set.
     */
    private PlaybackRequest activeRequest;
    private PendingPlayback pendingPlayback;
    /**
     * Native handle of the loaded camera VMD; 0 means no camera track, and every camera query
     * returns null or false in that case.
     */
    private long cameraVmdPtr;
    private String loadedCameraPath = "";
    /**
     * Filled by dfVmdEvaluateCamera and read in this layout: 0-2 look-at center, 3-5 angles
     * applied about X, Y and Z, 6 radius, 7 field of view, 8 perspective flag (above 0.5 means
     * perspective).
     */
    private final float[] cameraSample = new float[9];
    private String lastBenchmarkLabel = "";
    private GameplayCameraState lastSampledCameraState;
    /**
     * Frame and partial tick of the last successful sample; both are NaN whenever no sample is
     * held.
     */
    private float lastSampledCameraFrame = Float.NaN;
    private float lastSampledCameraPartialTick = Float.NaN;
    /**
     * Run by every stop call; the setter swaps a null hook for a no-op, so this is never null.
     */
    private Runnable gameplayCameraResetHook = () -> {
    };

    public synchronized void setGameplayCameraResetHook(Runnable hook) {
        this.gameplayCameraResetHook = hook != null ? hook : () -> {
        };
    }

    public synchronized PendingPlaybackOverlay getPendingPlaybackOverlay() {
        if (pendingPlayback == null) {
            return null;
        }
        PlaybackRequest request = pendingPlayback.request;
        // Integer division floors and the result is held at 1 or more: 59 ticks shows 2 seconds
        // and 19 ticks shows 1 instead of 0.
        int secondsRemaining = Math.max(1, pendingPlayback.ticksRemaining / 20);
        return new PendingPlaybackOverlay(secondsRemaining, request.animationName(), request.cameraName(), request.bgmName());
    }

    public synchronized boolean isPlaybackActiveOrPending() {
        return pendingPlayback != null || activeRequest != null;
    }

    /**
     * Returns false without changing any state when the request cannot be built or no graph
     * pipeline exists; otherwise any current playback is stopped before the new request starts its
     * hold.
     */
    public synchronized boolean schedule(String selectedAnimationPath, boolean loop, boolean applyTransforms) {
        PlaybackRequest request = buildRequest(selectedAnimationPath, loop, applyTransforms);
        if (request == null) {
            return false;
        }
        GraphPipelineManager graphPipeline = CsmClientRuntime.graphPipeline();
        if (graphPipeline == null) {
            return false;
        }

        graphPipeline.setActive(true);
        // Clears any previous pending or active playback, its camera track and its renderer
        // playback before the new hold begins.
        stop(true);
        forceThirdPersonBack(class_310.method_1551());

        pendingPlayback = new PendingPlayback(request, START_DELAY_TICKS);
        // Only does work for a negative BGM delay, where the music may already need to start
        // during the hold.
        syncPendingPlaybackBgm();
        return true;
    }

    public synchronized void tick(class_310 client) {
        if (pendingPlayback != null) {
            // Leaving the world during the hold drops the request without starting it; nothing
            // else is reset here.
            if (client.field_1724 == null || client.field_1687 == null) {
                pendingPlayback = null;
                return;
            }
            pendingPlayback.ticksRemaining--;
            syncPendingPlaybackBgm();
            if (pendingPlayback.ticksRemaining <= 0) {
                startPendingPlayback(client);
            }
            // Returns even on the tick that starts playback, so the active branch first runs on
            // the next tick; startPendingPlayback does its own first BGM sync.
            return;
        }
        if (activeRequest != null) {
            VmdPlayerRuntime.Snapshot status = VmdPlayerRuntime.snapshot();
            // The runtime can end on its own, for example at the last frame of a non-looping
            // track, and this releases the camera track and resets the camera hook to match.
            if (!status.active()) {
                stop(true);
                return;
            }
            syncActivePlaybackBgm(status);
            if (activeRequest.benchmark()) {
                updateBenchmarkOverlay(client, status.frame());
            }
        }
    }

    /**
     * Safe to call with nothing playing; it always runs the camera reset hook and stops the
     * runtime, and stops the renderer only when stopRenderer is true and a renderer instance
     * exists.
     */
    public synchronized void stop(boolean stopRenderer) {
        pendingPlayback = null;
        activeRequest = null;
        lastBenchmarkLabel = "";
        lastSampledCameraState = null;
        lastSampledCameraFrame = Float.NaN;
        lastSampledCameraPartialTick = Float.NaN;
        gameplayCameraResetHook.run();
        unloadCameraTrack();
        VmdPlayerRuntime.stop();

        ModelRenderer2 renderer = ModelRenderer2.instance;
        if (stopRenderer && renderer != null) {
            renderer.stopPlayback();
        }
    }

    /**
     * Returns null and clears the stored sample when there is no player, no active request, no
     * camera track, no finite frame or a failed native evaluation. Otherwise the camera-local
     * center, eye and up are scaled, then mapped onto a horizontal basis built from the player's
     * interpolated position and yaw, so the camera moves and turns with the player.
     */
    public synchronized GameplayCameraState sampleWorldCamera(class_1297 player, float partialTick) {
        if (player == null || activeRequest == null || cameraVmdPtr == 0L) {
            lastSampledCameraState = null;
            lastSampledCameraFrame = Float.NaN;
            lastSampledCameraPartialTick = Float.NaN;
            return null;
        }
        float frame = resolveRenderFrame();
        if (!Float.isFinite(frame) || !DataFlowBridge.dfVmdEvaluateCamera(cameraVmdPtr, frame, cameraSample)) {
            lastSampledCameraState = null;
            lastSampledCameraFrame = Float.NaN;
            lastSampledCameraPartialTick = Float.NaN;
            return null;
        }

        class_243 base = resolvePlaybackBasePosition(player, partialTick);
        float basisYaw = resolvePlaybackBasisYaw(player, partialTick);
        // World units per camera unit; the sampled center and the radius offset are both
        // multiplied by it.
        final float mmdCameraScale = resolveWorldScale();

        class_243 worldUp = new class_243(0.0, 1.0, 0.0);
        class_243 forward = basisForwardFromYaw(basisYaw);
        // (forward.z, 0, -forward.x) has zero dot product with forward, so it is the horizontal
        // perpendicular; forward (0, 0, 1) gives right (1, 0, 0).
        class_243 right = new class_243(forward.field_1350, 0.0, -forward.field_1352);

        Vector3f localCenter = new Vector3f(
                cameraSample[0],
                cameraSample[1],
                cameraSample[2]
        ).mul(mmdCameraScale);
        float rawRadius = cameraSample[6];
        float radius = clampMmmCameraRadius(rawRadius);
        // The offset uses the magnitude, while the signed, clamped radius is kept in the returned
        // state.
        float absRadius = Math.abs(radius);
        // The eye sits at the radius from the look-at center, rotated by the sampled camera angles.
        Vector3f localOffset = rotateNativeCameraVector(new Vector3f(0.0f, 0.0f, absRadius * mmdCameraScale), false);
        Vector3f localEye = new Vector3f(localCenter).add(localOffset);
        // Only the up vector gets the roll, since turning about Z cannot move the offset, which
        // lies on the Z axis.
        Vector3f localUp = rotateNativeCameraVector(new Vector3f(0.0f, 1.0f, 0.0f), true).normalize();
        class_243 center = transformLocalPoint(base, right, worldUp, forward, localCenter);
        class_243 eye = transformLocalPoint(base, right, worldUp, forward, localEye);
        Vector3f worldForward = new Vector3f(
                (float) (center.field_1352 - eye.field_1352),
                (float) (center.field_1351 - eye.field_1351),
                (float) (center.field_1350 - eye.field_1350)
        ).normalize();
        Vector3f worldUpVec = transformLocalDirection(right, worldUp, forward, localUp).normalize();

        // The field of view is sanitized even for orthographic samples because the orthographic
        // projection uses it to size its view volume.
        boolean perspective = cameraSample[8] > 0.5f;
        float framingFovRadians = sanitizeCameraFovRadians(cameraSample[7]);
        float fovDegrees = perspective ? (float) Math.toDegrees(framingFovRadians) : Float.NaN;
        GameplayCameraState sampled = new GameplayCameraState(
                eye,
                center,
                new Vector3f(worldUpVec),
                fovDegrees,
                framingFovRadians,
                perspective,
                radius
        );
        lastSampledCameraState = sampled;
        lastSampledCameraFrame = frame;
        lastSampledCameraPartialTick = partialTick;
        return sampled;
    }

    /**
     * Returns a fresh state whose up vector is a new Vector3f, so callers cannot change the stored
     * sample's up through it; the other fields are passed on as they are.
     */
    public synchronized GameplayCameraState getLastSampledWorldCameraState() {
        if (lastSampledCameraState == null) {
            return null;
        }
        return new GameplayCameraState(
                lastSampledCameraState.eye(),
                lastSampledCameraState.center(),
                new Vector3f(lastSampledCameraState.up()),
                lastSampledCameraState.fovDegrees(),
                lastSampledCameraState.framingFovRadians(),
                lastSampledCameraState.perspective(),
                lastSampledCameraState.radius()
        );
    }

    public synchronized float getLastSampledCameraFrame() {
        return lastSampledCameraFrame;
    }

    public synchronized float getLastSampledCameraPartialTick() {
        return lastSampledCameraPartialTick;
    }

    /**
     * Requires a loaded camera track and a runtime that is both active and playing this request's
     * animation path.
     */
    public synchronized boolean isGameplayCameraPlaybackActive() {
        if (activeRequest == null || cameraVmdPtr == 0L) {
            return false;
        }
        VmdPlayerRuntime.Snapshot status = VmdPlayerRuntime.snapshot();
        return status.active() && activeRequest.animationPath().equals(status.animationPath());
    }

    /**
     * Samples the camera again rather than reusing the last sample, and returns null for
     * orthographic samples or when sampling fails.
     */
    public synchronized Float getPerspectiveFovDegrees(class_1297 player, float partialTick) {
        GameplayCameraState sample = sampleWorldCamera(player, partialTick);
        if (sample == null || !sample.perspective() || !Float.isFinite(sample.fovDegrees())) {
            return null;
        }
        return sample.fovDegrees();
    }

    /**
     * Builds an orthographic volume whose height matches what a perspective camera with the same
     * field of view would frame at the camera radius; returns null for perspective samples.
     */
    public synchronized Matrix4f getOrthographicProjectionMatrix(class_310 client, class_1297 player, float partialTick) {
        GameplayCameraState sample = sampleWorldCamera(player, partialTick);
        if (sample == null || sample.perspective()) {
            return null;
        }

        // Each dimension is held at 1 or more, so a zero-sized window cannot divide by zero.
        float aspect = Math.max(client.method_22683().method_4489(), 1) / (float) Math.max(client.method_22683().method_4506(), 1);
        // The stored radius is unscaled, so the world scale is applied here: radius 10 at scale
        // 0.08 gives 0.8.
        float radius = Math.abs(sample.radius()) * resolveWorldScale();
        float halfHeight = computePerspectiveEquivalentHalfHeight(radius, sample.framingFovRadians());
        float halfWidth = halfHeight * aspect;

        return new Matrix4f().ortho(
                -halfWidth,
                halfWidth,
                -halfHeight,
                halfHeight,
                0.05f,
                client.field_1773.method_32796()
        );
    }

    /**
     * A non-finite value falls back to 45 degrees, and a value above π is read as degrees and
     * converted, so 30 becomes about 0.5236 radians; the result is then passed with bounds of 1
     * and 170 degrees to class_3532.method_15363.
     */
    private static float sanitizeCameraFovRadians(float rawFov) {
        float fov = Float.isFinite(rawFov) ? rawFov : (float) Math.toRadians(45.0);
        if (fov > (float) Math.PI) {
            fov = (float) Math.toRadians(fov);
        }
        return class_3532.method_15363(fov, (float) Math.toRadians(1.0), (float) Math.toRadians(170.0));
    }

    /**
     * Returns radius times the tangent of half the angle, each floored at 0.001: radius 0.8 with a
     * 30-degree angle gives 0.8 × tan 15° ≈ 0.214.
     */
    private static float computePerspectiveEquivalentHalfHeight(float radius, float framingFovRadians) {
        float safeRadius = Math.max(radius, 0.001f);
        float safeTan = (float) Math.tan(framingFovRadians * 0.5f);
        return Math.max(safeRadius * safeTan, 0.001f);
    }

    /**
     * Switches the client.field_1690 mode to class_5498.field_26665 only when it differs, and does
     * nothing without a client or options.
     */
    private static void forceThirdPersonBack(class_310 client) {
        if (client == null || client.field_1690 == null) {
            return;
        }
        if (client.field_1690.method_31044() != class_5498.field_26665) {
            client.field_1690.method_31043(class_5498.field_26665);
        }
    }

    private void startPendingPlayback(class_310 client) {
        if (pendingPlayback == null) {
            return;
        }
        PlaybackRequest request = pendingPlayback.request;
        // Clearing the pending request before setting the active one keeps the two exclusive and
        // stops tick from starting it again.
        pendingPlayback = null;
        activeRequest = request;
        forceThirdPersonBack(client);
        // The runtime starts before the camera loads, so the BGM sync below sees an active
        // snapshot.
        VmdPlayerRuntime.start(request.animationPath(), request.totalFrames(), request.loop());
        loadCameraTrack(request.cameraPath());
        syncActivePlaybackBgm(VmdPlayerRuntime.snapshot());
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("[JaltaLix] Playback started: " + describeRequest(request)), true);
        }
        if (request.benchmark()) {
            updateBenchmarkOverlay(client, 0.0f);
        }
    }

    /**
     * Returns null for a blank path, no native engine, a missing file, a missing paired animation
     * or a track with no frames. Selecting "Dance_camera.vmd" (suffix matched case-insensitively)
     * plays "Dance.vmd" with it as the camera; selecting "Dance.vmd" picks up "Dance_Camera.vmd"
     * beside it only if that file exists.
     */
    private PlaybackRequest buildRequest(String selectedAnimationPath, boolean loop, boolean applyTransforms) {
        if (selectedAnimationPath == null || selectedAnimationPath.isBlank() || NativeEngine.engineHandle == 0L) {
            return null;
        }
        Path selectedPath = Path.of(selectedAnimationPath).toAbsolutePath().normalize();
        if (!Files.isRegularFile(selectedPath)) {
            return null;
        }

        Path animationPath = selectedPath;
        Path cameraPath = null;
        String fileName = selectedPath.getFileName() != null ? selectedPath.getFileName().toString() : selectedPath.toString();
        String normalizedName = fileName.toLowerCase(Locale.ROOT);
        if (normalizedName.endsWith("_camera.vmd")) {
            cameraPath = selectedPath;
            // The suffix length is cut from the original name, so the base keeps its case:
            // "Stage_CAMERA.vmd" yields "Stage.vmd".
            animationPath = selectedPath
                    .resolveSibling(fileName.substring(0, fileName.length() - "_camera.vmd".length()) + ".vmd")
                    .toAbsolutePath()
                    .normalize();
            if (!Files.isRegularFile(animationPath)) {
                return null;
            }
        } else {
            int extDot = fileName.lastIndexOf('.');
            String baseName = extDot >= 0 ? fileName.substring(0, extDot) : fileName;
            Path candidate = selectedPath.resolveSibling(baseName + "_Camera.vmd").toAbsolutePath().normalize();
            if (Files.isRegularFile(candidate)) {
                cameraPath = candidate;
            }
        }

        // A frame count of 0 or less rejects the request, which also covers a file the native
        // loader cannot read.
        int totalFrames = loadVmdTotalFrames(animationPath);
        if (totalFrames <= 0) {
            return null;
        }
        // BGM and its delay come from the config only when applyTransforms is set; otherwise the
        // path is null and the delay is 0.
        String bgmPath = applyTransforms ? resolveConfiguredBgmPath() : null;
        float bgmDelaySeconds = applyTransforms ? resolveConfiguredBgmDelaySeconds() : 0.0f;

        // cameraPath is "" when there is no camera, matching the blank check in loadCameraTrack;
        // display names fall back to "-".
        return new PlaybackRequest(
                selectedPath.toString(),
                animationPath.toString(),
                cameraPath != null ? cameraPath.toString() : "",
                bgmPath,
                bgmDelaySeconds,
                totalFrames,
                loop,
                fileTail(animationPath),
                cameraPath != null ? fileTail(cameraPath) : "-",
                (bgmPath == null || bgmPath.isBlank()) ? "-" : fileTail(Path.of(bgmPath)),
                false
        );
    }

    /**
     * Stops the benchmark if one is pending or running; otherwise starts it at once with no start
     * hold. The same generated file serves as both animation and camera, with no BGM and no
     * looping.
     */
    public synchronized void toggleDebugCameraBenchmark(class_310 client) {
        if (isBenchmarkPlaybackActive()) {
            stop(true);
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("[JaltaLix] Camera benchmark: stopped"), true);
            }
            return;
        }
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        GraphPipelineManager graphPipeline = CsmClientRuntime.graphPipeline();
        if (graphPipeline == null) {
            return;
        }
        Path benchmarkPath;
        try {
            // Writes or reuses the benchmark camera VMD in the renderer's config directory; an I/O
            // failure is reported to the player and nothing is started.
            benchmarkPath = CameraBenchmarkTrack.ensureBenchmarkCameraVmd(ModelRenderer2.instance.getConfigDir());
        } catch (IOException ex) {
            client.field_1724.method_7353(class_2561.method_43470("[JaltaLix] Camera benchmark failed: " + ex.getMessage()), true);
            return;
        }
        PlaybackRequest request = new PlaybackRequest(
                benchmarkPath.toString(),
                benchmarkPath.toString(),
                benchmarkPath.toString(),
                "",
                0f,
                CameraBenchmarkTrack.totalFrames(),
                false,
                fileTail(benchmarkPath),
                fileTail(benchmarkPath),
                "-",
                true
        );
        graphPipeline.setActive(true);
        // Stops any current playback first, so a running normal playback is replaced by the
        // benchmark.
        stop(true);
        activeRequest = request;
        VmdPlayerRuntime.start(request.animationPath(), request.totalFrames(), request.loop());
        loadCameraTrack(request.cameraPath());
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("[JaltaLix] Camera benchmark: started"), true);
        }
        updateBenchmarkOverlay(client, 0.0f);
    }

    private boolean isBenchmarkPlaybackActive() {
        return (pendingPlayback != null && pendingPlayback.request.benchmark())
                || (activeRequest != null && activeRequest.benchmark());
    }

    /**
     * Loads the file only to read its frame count and frees the native handle in finally, even if
     * the frame query throws; a failed load returns 0.
     */
    private int loadVmdTotalFrames(Path animationPath) {
        long vmdPtr = 0L;
        try {
            vmdPtr = DataFlowBridge.dfVmdLoadFile(NativeEngine.engineHandle, animationPath.toString());
            return vmdPtr != 0L ? DataFlowBridge.dfVmdGetTotalFrames(vmdPtr) : 0;
        } finally {
            if (vmdPtr != 0L) {
                DataFlowBridge.dfVmdDestroy(vmdPtr);
            }
        }
    }

    private void loadCameraTrack(String cameraPath) {
        // Frees any previous camera handle first so that handle is released before the new load.
        unloadCameraTrack();
        if (cameraPath == null || cameraPath.isBlank()) {
            return;
        }
        cameraVmdPtr = DataFlowBridge.dfVmdLoadFile(NativeEngine.engineHandle, cameraPath);
        // The path is recorded only when the native load gives a non-zero handle.
        loadedCameraPath = cameraVmdPtr != 0L ? cameraPath : "";
    }

    private void unloadCameraTrack() {
        if (cameraVmdPtr != 0L) {
            DataFlowBridge.dfVmdDestroy(cameraVmdPtr);
            cameraVmdPtr = 0L;
        }
        loadedCameraPath = "";
    }

    /**
     * NaN when the runtime is inactive, which sampleWorldCamera rejects through its finite check.
     */
    private float resolveRenderFrame() {
        VmdPlayerRuntime.Snapshot status = VmdPlayerRuntime.snapshot();
        if (!status.active()) {
            return Float.NaN;
        }
        return status.frame();
    }

    private class_243 resolvePlaybackBasePosition(class_1297 player, float partialTick) {
        // Each axis goes through class_3532.method_16436 with partialTick and a pair of player
        // values, so the base follows the player smoothly between ticks.
        double x = class_3532.method_16436(partialTick, player.field_6014, player.method_23317());
        double y = class_3532.method_16436(partialTick, player.field_6036, player.method_23318());
        double z = class_3532.method_16436(partialTick, player.field_5969, player.method_23321());
        return new class_243(x, y, z);
    }

    private float resolvePlaybackBasisYaw(class_1297 player, float partialTick) {
        if (player instanceof class_1309 living) {
            // Entities of class_1309 use their own pair of yaw values through
            // class_3532.method_16439; others use method_5705. Both are subtracted from 180
            // degrees to orient the camera basis.
            return 180.0f - class_3532.method_16439(partialTick, living.field_6220, living.field_6283);
        }
        return 180.0f - player.method_5705(partialTick);
    }

    /**
     * The point counterpart of transformLocalDirection: the same basis vectors weighted by the
     * local components, chained onto base.
     */
    private static class_243 transformLocalPoint(class_243 base, class_243 right, class_243 up, class_243 forward, Vector3f localPoint) {
        return base
                .method_1019(right.method_1021(localPoint.x))
                .method_1019(up.method_1021(localPoint.y))
                .method_1019(forward.method_1021(localPoint.z));
    }

    /**
     * Multiplies by the matrix whose columns are right, up and forward, with no translation, so
     * directions such as the up vector are rotated but not moved.
     */
    private static Vector3f transformLocalDirection(class_243 right, class_243 up, class_243 forward, Vector3f localDirection) {
        return new Vector3f(
                (float) (right.field_1352 * localDirection.x + up.field_1352 * localDirection.y + forward.field_1352 * localDirection.z),
                (float) (right.field_1351 * localDirection.x + up.field_1351 * localDirection.y + forward.field_1351 * localDirection.z),
                (float) (right.field_1350 * localDirection.x + up.field_1350 * localDirection.y + forward.field_1350 * localDirection.z)
        );
    }

    /**
     * Formats every stage of the world camera computation into one line, including all nine raw
     * camera sample values.
     */
    private String buildWorldCameraDiag(float frame, float basisYaw, class_243 base, class_243 forward, class_243 right, float mmdCameraScale,
                                        Vector3f localCenter, float radius, Vector3f localOffset, Vector3f localEye, Vector3f localUp,
                                        class_243 center, class_243 worldEye, Vector3f dir, Vector3f up, float fovDegrees) {
        return String.format(Locale.ROOT,
                "[JaltaLix] VMD world camera diag: frame=%.3f sample=[%.4f, %.4f, %.4f, %.4f, %.4f, %.4f, %.4f, %.4f, %.4f] basisYaw=%.3f base=%s forward=%s right=%s scale=%.4f localCenter=%s radius=%.4f localOffset=%s localEye=%s localUp=%s worldCenter=%s worldEye=%s viewForward=%s up=%s fovDeg=%s persp=%s",
                frame,
                cameraSample[0], cameraSample[1], cameraSample[2], cameraSample[3], cameraSample[4], cameraSample[5],
                cameraSample[6], cameraSample[7], cameraSample[8], basisYaw,
                formatVec3(base), formatVec3(forward), formatVec3(right), mmdCameraScale,
                formatVector3f(localCenter), radius, formatVector3f(localOffset), formatVector3f(localEye),
                formatVector3f(localUp), formatVec3(center), formatVec3(worldEye), formatVector3f(dir), formatVector3f(up),
                Float.isFinite(fovDegrees) ? String.format(Locale.ROOT, "%.4f", fovDegrees) : "NaN",
                cameraSample[8] >= 0.5f);
    }

    private static String formatVec3(class_243 value) {
        return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", value.field_1352, value.field_1351, value.field_1350);
    }

    private static String formatVector3f(Vector3f value) {
        return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", value.x, value.y, value.z);
    }

    private static class_243 basisForwardFromYaw(float yawDegrees) {
        // Negates the yaw and converts it to radians before building a horizontal unit vector with
        // y fixed at 0.
        float yawRadians = -yawDegrees * ((float) Math.PI / 180.0f);
        return new class_243(class_3532.method_15374(yawRadians), 0.0, -class_3532.method_15362(yawRadians));
    }

    /**
     * Applies the sampled angles negated, in the order Z (only when applyRoll), then X, then Y;
     * changing that order changes the resulting orientation.
     */
    private Vector3f rotateNativeCameraVector(Vector3f value, boolean applyRoll) {
        Vector3f rotated = new Vector3f(value);
        if (applyRoll) {
            rotated.rotateZ(-cameraSample[5]);
        }
        rotated.rotateX(-cameraSample[3]);
        rotated.rotateY(-cameraSample[4]);
        return rotated;
    }

    /**
     * Base factor 0.08 times the configured model scale, so scale 2 gives 0.16; a missing config
     * or a non-finite or non-positive scale gives 0.08.
     */
    private float resolveWorldScale() {
        ModelConfig config = ModelRenderer2.instance.getSettings();
        if (config == null || !Float.isFinite(config.scale) || config.scale <= 0.0f) {
            return 0.08f;
        }
        return config.scale * 0.08f;
    }

    /**
     * Returns "" when no BGM is configured or the resolved file does not exist; otherwise an
     * absolute, normalized path.
     */
    private String resolveConfiguredBgmPath() {
        ModelConfig config = ModelRenderer2.instance.getSettings();
        if (config == null || config.playbackBgmPath == null || config.playbackBgmPath.isBlank()) {
            return "";
        }

        Path path = Path.of(config.playbackBgmPath);
        if (!path.isAbsolute()) {
            // Relative BGM paths resolve against the configured BGM directory.
            path = ModelConfig.resolveBgmDir(ModelRenderer2.instance.getGameDir(), config).resolve(path);
        }
        path = path.toAbsolutePath().normalize();
        if (!Files.isRegularFile(path)) {
            return "";
        }
        return path.toString();
    }

    /**
     * A non-finite configured delay is treated as 0.
     */
    private float resolveConfiguredBgmDelaySeconds() {
        ModelConfig config = ModelRenderer2.instance.getSettings();
        if (config == null || !Float.isFinite(config.playbackBgmDelaySeconds)) {
            return 0.0f;
        }
        return config.playbackBgmDelaySeconds;
    }

    /**
     * For a negative delay, sampleTime = -delay - seconds left in the hold. With delay -5 and 60
     * ticks left it is 5 - 3 = 2 seconds, and it reaches 5 as the hold ends, which equals the
     * active formula at frame 0 (0 / 30 + 5). With delay -1 it stays negative until 20 ticks
     * remain.
     */
    private void syncPendingPlaybackBgm() {
        if (pendingPlayback == null) {
            return;
        }

        PlaybackRequest request = pendingPlayback.request;
        if (request == null || request.bgmPath() == null || request.bgmPath().isBlank()) {
            return;
        }
        // Zero or positive delays are handled only once playback is active.
        if (request.bgmDelaySeconds() >= 0.0f) {
            return;
        }

        ModelRenderer2 renderer = ModelRenderer2.instance;
        if (renderer == null) {
            return;
        }

        float sampleTime = -request.bgmDelaySeconds() - Math.max(0.0f, pendingPlayback.ticksRemaining / 20.0f);
        if (sampleTime < 0.0f) {
            return;
        }

        String currentBgmPath = renderer.getBgmPath();
        // Starts the track only when the renderer is not already playing this path, so the music
        // does not restart every tick.
        if (currentBgmPath == null || currentBgmPath.isBlank() || !request.bgmPath().equals(currentBgmPath)) {
            renderer.playBgm(request.bgmPath(), request.loop());
            currentBgmPath = renderer.getBgmPath();
        }
        // Re-reading the path after playBgm confirms the track actually loaded before seeking it.
        if (currentBgmPath == null || currentBgmPath.isBlank()) {
            return;
        }

        // A negative delay starts the BGM during the start hold, seeked so it
        // lines up with VMD playback once the hold ends.
        renderer.setBgmTime(sampleTime);
        renderer.setBgmPaused(false);
    }

    /**
     * Derives the music time from the runtime frame at 30 frames per second minus the delay,
     * starting the track first if the renderer is playing a different one.
     */
    private void syncActivePlaybackBgm(VmdPlayerRuntime.Snapshot status) {
        if (activeRequest == null || status == null || !status.active()) {
            return;
        }
        if (activeRequest.bgmPath() == null || activeRequest.bgmPath().isBlank()) {
            return;
        }

        ModelRenderer2 renderer = ModelRenderer2.instance;
        if (renderer == null) {
            return;
        }

        String currentBgmPath = renderer.getBgmPath();
        if (currentBgmPath == null || currentBgmPath.isBlank() || !activeRequest.bgmPath().equals(currentBgmPath)) {
            renderer.playBgm(activeRequest.bgmPath(), activeRequest.loop());
        }

        float bgmTime = status.frame() / 30.0f - activeRequest.bgmDelaySeconds();
        // Before the delay has elapsed the music is held at 0 and paused: delay 2 at frame 30
        // gives -1; frame 90 gives 1 second.
        if (bgmTime < 0.0f) {
            renderer.setBgmTime(0.0f);
            renderer.setBgmPaused(true);
            return;
        }
        renderer.setBgmPaused(false);
        float errorSeconds = Math.abs(renderer.getBgmPositionSeconds() - bgmTime);
        // Seeks only when drift exceeds 0.1 seconds, so small timing differences do not cause a
        // seek every tick.
        if (errorSeconds > 0.1f) {
            renderer.setBgmTime(bgmTime);
        }
    }

    private static String describeRequest(PlaybackRequest request) {
        return request.animationName()
                + " / Camera " + request.cameraName()
                + " / BGM " + request.bgmName();
    }

    /**
     * Sends a message only when the frame's label is non-blank and differs from the last one
     * shown, so a label appears once per change rather than once per tick.
     */
    private void updateBenchmarkOverlay(class_310 client, float frame) {
        if (client.field_1724 == null) {
            return;
        }
        String label = CameraBenchmarkTrack.describeFrameDetailed(frame);
        if (label.isBlank() || label.equals(lastBenchmarkLabel)) {
            return;
        }
        lastBenchmarkLabel = label;
        client.field_1724.method_7353(class_2561.method_43470("[JaltaLix Benchmark] " + label), true);
    }

    private static String fileTail(Path path) {
        return path.getFileName() != null ? path.getFileName().toString() : path.toString();
    }

    public record PendingPlaybackOverlay(int secondsRemaining, String animationName, String cameraName, String bgmName) {
    }

    /**
     * Pushes a radius closer to zero than 0.01 out to ±0.01 while keeping its sign, so 0.004
     * becomes 0.01 and -0.004 becomes -0.01; -0.0 passes the first test and becomes 0.01.
     */
    private static float clampMmmCameraRadius(float radius) {
        if (radius < 0.01f && radius >= 0.0f) {
            return 0.01f;
        }
        if (radius > -0.01f && radius < 0.0f) {
            return -0.01f;
        }
        return radius;
    }

    /**
     * fovDegrees is NaN for orthographic samples; radius is the signed, clamped value before the
     * world scale is applied.
     */
    public record GameplayCameraState(class_243 eye,
                                      class_243 center,
                                      Vector3f up,
                                      float fovDegrees,
                                      float framingFovRadians,
                                      boolean perspective,
                                      float radius) {
    }

    /**
     * cameraPath is "" when there is no camera track; bgmPath may be null or "" when there is no
     * music; the names are display text, with "-" when absent.
     */
    record PlaybackRequest(String selectedPath,
                           String animationPath,
                           String cameraPath,
                           String bgmPath,
                           float bgmDelaySeconds,
                           int totalFrames,
                           boolean loop,
                           String animationName,
                           String cameraName,
                           String bgmName,
                           boolean benchmark) {
    }

    static final class PendingPlayback {
        final PlaybackRequest request;
        /**
         * Counts down once per client tick from START_DELAY_TICKS; playback starts when it reaches
         * 0 or less.
         */
        int ticksRemaining;

        PendingPlayback(PlaybackRequest request, int ticksRemaining) {
            this.request = request;
            this.ticksRemaining = ticksRemaining;
        }
    }
}
