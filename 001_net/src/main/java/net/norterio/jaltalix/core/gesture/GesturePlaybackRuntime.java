/*
 * Tracks the single gesture that is currently playing and forwards start and stop requests to
 * VmdPlayerRuntime. The tracked state is the slot index, a private copy of its settings and the
 * resolved motion path. tick polls the player's snapshot and clears that state once the player no
 * longer reports itself active, so the flag getters fall back to their idle defaults. Static
 * helpers turn a relative VMD name into an existing absolute file path and read a file's frame
 * count through the native bridge. Every instance method is synchronized on the one shared
 * instance.
 */
package net.norterio.jaltalix.core.gesture;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import jaltalix.ModelConfig;
import jaltalix.NativeEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.norterio.jaltalix.client.runtime.CsmClientConfigCoordinator;
import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.playback.VmdPlayerRuntime;

public final class GesturePlaybackRuntime {
    private static final GesturePlaybackRuntime INSTANCE = new GesturePlaybackRuntime();

    /**
     * A value of -1 means no gesture is playing; isActive and tick both key on it.
     */
    private int activeSlot = -1;
    private GestureSlotConfig activeConfig;
    private String activeVmdPath = "";

    private GesturePlaybackRuntime() {}

    public static GesturePlaybackRuntime get() {
        return INSTANCE;
    }

    /**
     * A null config or a blank path stops any current gesture instead of starting one, so callers
     * can pass the null returned by resolveVmdPath straight through.
     */
    public synchronized void start(int slotIndex, GestureSlotConfig config, String resolvedVmdPath, int totalFrames) {
        if (config == null || resolvedVmdPath == null || resolvedVmdPath.isBlank()) {
            stop();
            return;
        }

        activeSlot = slotIndex;
        // The config is copied so that later edits to the stored slot object do not change the
        // flags of a gesture that is already running.
        activeConfig = new GestureSlotConfig(config);
        activeVmdPath = resolvedVmdPath;

        System.out.println(String.format(Locale.ROOT,
                "[JaltaLix][GestureStart] slot=%d loop=%s loopStart=%d freeCam=%s upperBody=%s crossfade=%s showItems=%s totalFrames=%d path=%s",
                slotIndex, activeConfig.loop, activeConfig.loopStartFrame, activeConfig.freeCam,
                activeConfig.upperBodyOnly, activeConfig.crossfade, activeConfig.showItems,
                totalFrames, resolvedVmdPath));

        // totalFrames may be 0 when probeVmdTotalFrames could not read the file; the player
        // receives that value unchanged.
        VmdPlayerRuntime.start(resolvedVmdPath, config.loopStartFrame, totalFrames, config.loop);
    }

    public synchronized void stop() {
        // Logging happens only when something was tracked, but the reset and VmdPlayerRuntime.stop
        // below always run, even when nothing is active.
        if (activeSlot >= 0 || !activeVmdPath.isBlank()) {
            System.out.println(String.format(Locale.ROOT,
                    "[JaltaLix][GestureStop] slot=%d freeCam=%s upperBody=%s path=%s",
                    activeSlot,
                    activeConfig != null && activeConfig.freeCam,
                    activeConfig != null && activeConfig.upperBodyOnly,
                    activeVmdPath));
        }

        activeSlot = -1;
        activeConfig = null;
        activeVmdPath = "";
        VmdPlayerRuntime.stop();
    }

    /**
     * Must be called repeatedly while a gesture runs. When the snapshot reports inactive, the slot
     * state is cleared without calling VmdPlayerRuntime.stop, because the player has already ended
     * on its own.
     */
    public synchronized void tick() {
        if (activeSlot < 0) {
            return;
        }

        VmdPlayerRuntime.Snapshot snap = VmdPlayerRuntime.snapshot();
        System.out.println(String.format(Locale.ROOT,
                "[JaltaLix][GestureTick] slot=%d snapActive=%s frame=%.3f total=%d loop=%s loopStart=%d freeCam=%s upperBody=%s path=%s",
                activeSlot,
                snap.active(),
                snap.frame(),
                snap.totalFrames(),
                snap.loop(),
                snap.loopStartFrame(),
                activeConfig != null && activeConfig.freeCam,
                activeConfig != null && activeConfig.upperBodyOnly,
                snap.animationPath()));

        if (!snap.active()) {
            activeSlot = -1;
            activeConfig = null;
            activeVmdPath = "";
        }
    }

    public synchronized boolean isActive() {
        return activeSlot >= 0;
    }

    public synchronized int getActiveSlot() {
        return activeSlot;
    }

    public synchronized boolean isUpperBodyOnly() {
        return activeConfig != null && activeConfig.upperBodyOnly;
    }

    public synchronized boolean isFreeCam() {
        return activeConfig != null && activeConfig.freeCam;
    }

    /**
     * Unlike the other flag getters, this one defaults to true when nothing is playing, so items
     * stay visible while idle.
     */
    public synchronized boolean shouldShowItems() {
        return activeConfig == null || activeConfig.showItems;
    }

    public synchronized boolean shouldCrossfade() {
        return activeConfig != null && activeConfig.crossfade;
    }

    public synchronized String getActiveVmdPath() {
        return activeVmdPath;
    }

    /**
     * Tries four places in order and returns the first regular file found, or null if none
     * matches. The order is: the path itself if it is absolute, the model's motion folder, the
     * model folder, then the shared motion directory. For example, "wave.vmd" with the model at
     * /m/a.pmx checks /m/motion/wave.vmd, then /m/wave.vmd, then the shared directory.
     */
    public static String resolveVmdPath(String relativeVmdPath) {
        if (relativeVmdPath == null || relativeVmdPath.isBlank()) {
            return null;
        }

        Path direct = Path.of(relativeVmdPath);
        if (direct.isAbsolute() && Files.isRegularFile(direct)) {
            return direct.toAbsolutePath().normalize().toString();
        }

        String modelDirVal = resolveModelDir();
        if (!modelDirVal.isEmpty()) {
            String candidate = resolveExistingPath(Path.of(modelDirVal, "motion"), relativeVmdPath);
            if (candidate != null) {
                return candidate;
            }

            candidate = resolveExistingPath(Path.of(modelDirVal), relativeVmdPath);
            if (candidate != null) {
                return candidate;
            }
        }

        String sharedMotion = resolveSharedMotionPath(relativeVmdPath);
        if (sharedMotion != null) {
            return sharedMotion;
        }

        return null;
    }

    /**
     * Returns 0 when the path is blank, when the native engine handle is not yet set, or when
     * loading fails. The finally block frees the loaded handle even if reading the frame count
     * throws.
     */
    public static int probeVmdTotalFrames(String resolvedVmdPath) {
        if (resolvedVmdPath == null || resolvedVmdPath.isBlank()) {
            return 0;
        }

        long engine = NativeEngine.engineHandle;
        if (engine == 0L) {
            return 0;
        }

        long vmdHandle = 0L;
        try {
            vmdHandle = DataFlowBridge.dfVmdLoadFile(engine, resolvedVmdPath);
            if (vmdHandle == 0L) {
                return 0;
            }
            return DataFlowBridge.dfVmdGetTotalFrames(vmdHandle);
        } finally {
            if (vmdHandle != 0L) {
                DataFlowBridge.dfVmdDestroy(vmdHandle);
            }
        }
    }

    /**
     * Returns the directory holding the current model file, or "" when no model path is set or the
     * path has no parent.
     */
    public static String resolveModelDir() {
        String resolvedModelPath = CsmClientConfigCoordinator.getResolvedCurrentModelPath();
        if (resolvedModelPath == null || resolvedModelPath.isBlank()) {
            return "";
        }

        Path modelFile = Path.of(resolvedModelPath).toAbsolutePath();
        Path parent = modelFile.getParent();
        return parent != null ? parent.toString() : "";
    }

    /**
     * The first attempt runs only when a motion path is configured. The second runs regardless,
     * even with a null config, and treats an IllegalStateException from resolveMotionDir as no
     * match.
     */
    private static String resolveSharedMotionPath(String relativeVmdPath) {
        ModelConfig config = CsmClientRuntime.config();
        if (config != null && config.motionPath != null && !config.motionPath.isBlank()) {
            String resolved = resolveExistingPath(ModelConfig.resolveMotionDir(CsmClientEnvironment.gameDir(), config), relativeVmdPath);
            if (resolved != null) {
                return resolved;
            }
        }

        try {
            return resolveExistingPath(ModelConfig.resolveMotionDir(CsmClientEnvironment.gameDir(), config), relativeVmdPath);
        } catch (IllegalStateException ignored) {
            return null;
        }
    }

    private static String resolveExistingPath(Path dir, String relativeVmdPath) {
        if (dir == null || relativeVmdPath == null || relativeVmdPath.isBlank()) {
            return null;
        }

        // normalize collapses "." and ".." segments before the check; directories and missing
        // files both yield null.
        Path candidate = dir.resolve(relativeVmdPath).normalize();
        return Files.isRegularFile(candidate) ? candidate.toAbsolutePath().normalize().toString() : null;
    }
}
