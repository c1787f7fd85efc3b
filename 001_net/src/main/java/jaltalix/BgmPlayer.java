/*
 * Plays one audio file at a time through a javax.sound Clip, keeping the open clip, its normalized
 * absolute path and a loop flag as state guarded by the instance monitor. play always stops the
 * current clip first, then chooses a loader by a case-insensitive ".ogg" suffix: Ogg files are
 * read in full through class_4228, while other formats go through AudioSystem and are converted to
 * 16-bit signed PCM when needed. Any failure while loading is printed to stderr and undone through
 * stop, leaving no clip and an empty path. Pause, loop, seek and position calls act on the current
 * clip and do nothing, or report zero, when there is none.
 */
package jaltalix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.minecraft.class_4228;

/**
 * Background-music playback via {@link javax.sound.sampled.Clip}.
 */
public final class BgmPlayer {
    /**
     * Null whenever nothing is loaded; each play replaces it.
     */
    private Clip clip;
    /**
     * Stays empty until playback has started, so a failed load never leaves a stale path behind.
     */
    private String sourcePath = "";
    /**
     * Kept apart from the clip so that resuming with setPaused knows whether to loop or to play
     * once.
     */
    private boolean looping;

    public synchronized void play(final String pathStr, final boolean loop) {
        // Stopping first closes the previous line and resets looping, which is why the flag is set
        // only after this call.
        this.stop();
        if (pathStr == null || pathStr.isBlank()) return;
        this.looping = loop;
        try {
            final Path path = Path.of(pathStr);
            // The suffix test uses Locale.ROOT, so "Theme.OGG" also takes the Ogg loader.
            this.clip = path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg") ? openOggClip(path) : openAudioClip(path);
            if (this.looping) this.clip.loop(Clip.LOOP_CONTINUOUSLY);
            this.clip.start();
            this.sourcePath = Path.of(pathStr).toAbsolutePath().normalize().toString();
        } catch (Exception e) {
            System.err.println("[JaltaLix BGM] Failed to load: " + pathStr + " — " + e.getMessage());
            // Closes a clip that opened but failed to start, and clears the path and flag.
            this.stop();
        }
    }

    public synchronized void stop() {
        if (this.clip != null) {
            try {
                this.clip.stop();
                // Errors while closing are swallowed so the reset below still runs.
                this.clip.close();
            } catch (Exception ignored) {
            }
            this.clip = null;
        }
        this.sourcePath = "";
        this.looping = false;
    }

    public synchronized boolean isPlaying() {
        // isRunning is false while paused, so a paused clip reports false here even though it is
        // still open.
        return this.clip != null && this.clip.isOpen() && this.clip.isRunning();
    }

    public synchronized String getSourcePath() {
        return this.sourcePath;
    }

    public synchronized void setPaused(final boolean paused) {
        if (this.clip == null || !this.clip.isOpen()) return;
        // Clip.stop keeps the frame position, so a later resume continues from the same point.
        if (paused) this.clip.stop();
        else {
            if (!this.clip.isRunning()) {
                if (this.looping) this.clip.loop(Clip.LOOP_CONTINUOUSLY);
                else this.clip.start();
            }
        }
    }

    public synchronized void setLooping(final boolean loop) {
        this.looping = loop;
        if (this.clip == null || !this.clip.isOpen()) return;
        if (this.looping) this.clip.loop(Clip.LOOP_CONTINUOUSLY);
        else {
            // Turning looping off keeps the place: the running state and frame are saved, the clip
            // is stopped and put back on that frame, and it restarts only if it was running, so a
            // paused clip stays paused.
            final boolean running = this.clip.isRunning();
            final int frame = this.clip.getFramePosition();
            this.clip.stop();
            this.clip.setFramePosition(Math.max(0, frame));
            if (running) this.clip.start();
        }
    }

    public synchronized void seekSeconds(final float seconds) {
        if (this.clip == null || !this.clip.isOpen() || !Float.isFinite(seconds)) return;
        // Converts to microseconds, e.g. 2.5 s gives 2,500,000; negative values clamp to 0.
        long micros = Math.max(0L, (long) (seconds * 1_000_000L));
        final long length = this.clip.getMicrosecondLength();
        // With a known length the target is clamped to its last microsecond, e.g. a 180,000,000 µs
        // clip and a 200 s seek give 179,999,999.
        if (length > 0) micros = Math.min(micros, Math.max(0, length - 1));
        this.clip.setMicrosecondPosition(micros);
    }

    public synchronized float getPositionSeconds() {
        return this.clip != null ? this.clip.getMicrosecondPosition() / 1_000_000f : 0f;
    }

    public synchronized float getDurationSeconds() {
        if (this.clip == null) return 0f;
        final long length = this.clip.getMicrosecondLength();
        // AudioSystem.NOT_SPECIFIED (-1) is reported as 0 rather than as a negative duration.
        return length == AudioSystem.NOT_SPECIFIED ? 0f : length / 1_000_000f;
    }

    private static Clip openClip(final Path path) throws IOException, LineUnavailableException, UnsupportedAudioFileException {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg") ? openOggClip(path) : openAudioClip(path);
    }

    /**
     * The bytes left in the decoder's buffer are copied into an array and handed to the clip with
     * the format from method_19719; the clip is closed if open fails, and every Throwable is
     * rethrown through sneakyThrow so no throws clause is needed.
     */
    private static Clip openOggClip(final Path path) {
        try (final InputStream inputStream = Files.newInputStream(path)) {
            try (final class_4228 decoder = new class_4228(inputStream)) {
                final ByteBuffer buffer = decoder.method_59757();
                final byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                final Clip clip = AudioSystem.getClip();
                try {
                    clip.open(decoder.method_19719(), bytes, 0, bytes.length);
                    return clip;
                } catch (final Throwable throwable) {
                    clip.close();
                    throw throwable;
                }
            }
        } catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static Clip openAudioClip(final Path path) throws IOException, LineUnavailableException, UnsupportedAudioFileException {
        AudioInputStream source = null;
        AudioInputStream decoded = null;
        try {
            source = AudioSystem.getAudioInputStream(path.toFile());
            decoded = source;
            final AudioFormat format = source.getFormat();
            if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || format.getSampleSizeInBits() != 16) {
                // The target keeps the source rate and channel count and is little-endian, with
                // two bytes per channel per frame, e.g. stereo gives 4-byte frames.
                final AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16, format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);
                decoded = AudioSystem.getAudioInputStream(target, source);
            }
            final Clip clip = AudioSystem.getClip();
            try {
                clip.open(decoded);
                return clip;
            } catch (final Throwable throwable) {
                clip.close();
                throw throwable;
            }
        } finally {
            // Both streams are closed whether or not open succeeded.
            closeStreams(decoded, source);
        }
    }

    private static void closeStreams(final AudioInputStream decoded, final AudioInputStream source) {
        // The converted stream is closed only when it is a separate object, so the source is not
        // closed twice.
        if (decoded != null && decoded != source) {
            try {
                decoded.close();
            } catch (final IOException ignored) {
            }
        }
        if (source != null) {
            try {
                source.close();
            } catch (final IOException ignored) {
            }
        }
    }

    /**
     * The cast to T is erased, and T is inferred as RuntimeException at the call site, so checked
     * throwables pass through unchanged; the return type lets callers write "throw
     * sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
