/*
 * Keeps one shared playback clock for a VMD animation. start stores the path, the System.nanoTime
 * start and clamped frame bounds in a single State, and snapshot turns the elapsed time into a
 * fractional frame at FPS. All access is synchronized on the class, so a new start replaces any
 * running playback.
 */
package net.norterio.jaltalix.core.playback;

public final class VmdPlayerRuntime {
    public static final float FPS = 30.0f;

    private static State state;

    private VmdPlayerRuntime() {
    }

    public static synchronized void start(String vmdPath, int totalFrames, boolean loop) {
        start(vmdPath, 0, totalFrames, loop);
    }

    public static synchronized void start(String vmdPath, int loopStartFrame, int totalFrames, boolean loop) {
        // A null or blank path acts like stop instead of starting playback.
        if (vmdPath == null || vmdPath.isBlank()) {
            state = null;
            return;
        }

        // Clamping example: totalFrames 0 becomes 1, and a loop start of 500 with 300 frames
        // becomes 299, which leaves a loop range of 1 frame.
        int normalizedTotalFrames = Math.max(totalFrames, 1);
        int normalizedLoopStartFrame = Math.max(0, Math.min(loopStartFrame, normalizedTotalFrames - 1));
        int loopPlaybackFrames = Math.max(normalizedTotalFrames - normalizedLoopStartFrame, 1);

        state = new State(
                vmdPath,
                System.nanoTime(),
                normalizedTotalFrames,
                normalizedLoopStartFrame,
                loopPlaybackFrames,
                loop
        );
    }

    public static synchronized void stop() {
        state = null;
    }

    public static synchronized Snapshot snapshot() {
        State current = state;
        if (current == null) {
            return Snapshot.INACTIVE;
        }

        float frame = elapsedFrames(current.startNanos());
        if (current.loop()) {
            // Wrap example: with 300 frames, loop start 100 and range 200, frame 450 overshoots by
            // 150 and maps to 250, and frame 620 overshoots by 320 and maps to 220.
            if (frame >= current.totalFrames()) {
                float loopRange = Math.max(current.loopPlaybackFrames(), 1);
                float overshoot = frame - current.totalFrames();
                frame = current.loopStartFrame() + (overshoot % loopRange);
            }
        } else if (frame > current.totalFrames() - 1.0f) {
            state = null;
            return Snapshot.INACTIVE;
        }

        return new Snapshot(
                true,
                current.animationPath(),
                frame,
                current.totalFrames(),
                current.loop(),
                current.loopStartFrame()
        );
    }

    private static float elapsedFrames(long startNanos) {
        // Clamped at zero so that a negative time difference never produces a negative frame.
        long elapsedNanos = Math.max(0L, System.nanoTime() - startNanos);
        float elapsedSeconds = elapsedNanos / 1_000_000_000.0f;
        return elapsedSeconds * FPS;
    }

    record State(
            String animationPath,
            long startNanos,
            int totalFrames,
            int loopStartFrame,
            int loopPlaybackFrames,
            boolean loop
    ) {
    }

    public record Snapshot(boolean active, String animationPath, float frame, int totalFrames, boolean loop,
                           int loopStartFrame) {
        public static final Snapshot INACTIVE = new Snapshot(false, "", 0.0f, 0, false, 0);
    }
}
