/*
 * Lists the audio or motion files of one folder as buttons laid out in columns and acts on the
 * file clicked. In BGM mode a click stores the file in the settings and returns to the parent
 * screen; otherwise `finish` closes the screen and hands the path to the gameplay playback
 * controller. In development, outside BGM mode, a button also starts the camera benchmark. The
 * static `lastPath` is shared by every instance and holds the last motion that playback accepted.
 */
package jaltalix;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.norterio.jaltalix.client.playback.VmdPlaybackController;
import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;
import net.norterio.jaltalix.client.runtime.CsmGameplayPlaybackAccess;
import net.norterio.jaltalix.core.gesture.GesturePlaybackRuntime;
import net.norterio.jaltalix.core.playback.CameraBenchmarkTrack;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

/**
 * Picks a file to play: a VMD motion for the player (Animation tab; the countdown and playback follow in game), the
 * camera benchmark (development), or, opened from Settings, the playback BGM.
 */
public final class BenchmarkScreen extends class_437 {
    private static final int ROW_HEIGHT = 22;
    private static final int COLUMN_WIDTH = 160;

    /**
     * Set only when `schedule` accepts a motion; the camera benchmark never sets it, and `reset`
     * returns it to null.
     */
    private static Path lastPath;

    private final class_437 parent;
    private final boolean bgm;
    private final Path dir;
    /**
     * `finish` plays nothing while this is null.
     */
    public String benchmarkPath;

    public BenchmarkScreen(class_437 parent) {
        this(parent, false, null);
    }

    public BenchmarkScreen(class_437 parent, boolean bgm, Path dir) {
        super(class_2561.method_43471(bgm ? "csm.benchmark.bgm_title" : "csm.benchmark.title"));
        this.parent = parent;
        this.bgm = bgm;
        this.dir = dir;
    }

    public static void reset() {
        lastPath = null;
    }

    public static Path lastBenchmarkPath() {
        return lastPath;
    }

    @Override
    protected void method_25426() {
        int x = 16;
        int y = 40;
        for (Path file : listFiles()) {
            // Wraps to a new column before a row would come within 32 px of the bottom. For
            // example, at height 240 rows sit at y 40 to 172, and the eighth row starts at y 40,
            // 164 px to the right.
            if (y + ROW_HEIGHT > this.field_22790 - 32) {
                x += COLUMN_WIDTH + 4;
                y = 40;
            }
            this.method_37063(class_4185.method_46430(class_2561.method_43470(file.getFileName().toString()), b -> choose(file))
                    .method_46434(x, y, COLUMN_WIDTH, 20).method_46431());
            y += ROW_HEIGHT;
        }
        int bottomY = this.field_22790 - 28;
        // Offered only outside BGM mode and in the development environment.
        if (!bgm && CsmClientEnvironment.isDevelopmentEnvironment()) {
            this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.benchmark.camera"), b -> chooseCameraBenchmark())
                    .method_46434(this.field_22789 / 2 - 164, bottomY, 160, 20).method_46431());
        }
        this.method_37063(class_4185.method_46430(class_5244.field_24339, b -> this.method_25419())
                .method_46434(this.field_22789 / 2 + 4, bottomY, 160, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27535(this.field_22793, this.field_22785, 16, 12, 0xFFFFFFFF);
        context.method_25303(this.field_22793, String.valueOf(folder()), 16, 24, 0xFFAAAAAA);
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    /** Closes the screen and plays the chosen motion (or starts the camera benchmark). */
    public void finish() {
        class_310 client = this.field_22787;
        // The screen is closed before anything else, so it closes even when nothing ends up
        // playing.
        client.method_1507(null);
        VmdPlaybackController playback = CsmGameplayPlaybackAccess.controller();
        if (playback == null || benchmarkPath == null) {
            return;
        }
        // Any running gesture is stopped before a motion or the benchmark starts.
        if (GesturePlaybackRuntime.get().isActive()) {
            GesturePlaybackRuntime.get().stop();
        }
        // The benchmark file toggles the debug camera benchmark instead of being scheduled, so
        // `lastPath` keeps its previous value.
        if (CameraBenchmarkTrack.isBenchmarkPath(benchmarkPath)) {
            playback.toggleDebugCameraBenchmark(client);
        } else if (playback.schedule(benchmarkPath, false, true)) {
            lastPath = Path.of(benchmarkPath);
        } else if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("[JaltaLix] Cannot play: " + Path.of(benchmarkPath).getFileName()), true);
        }
    }

    private void choose(Path file) {
        benchmarkPath = file.toString();
        if (!bgm) {
            finish();
            return;
        }
        // The BGM is kept relative to the configured BGM folder when it lies in it.
        ModelConfig settings = ModelRenderer2.instance.getSettings();
        Path bgmDir = ModelConfig.resolveBgmDir(ModelRenderer2.instance.getGameDir(), settings).toAbsolutePath().normalize();
        // For example, with the BGM folder `/game/bgm`, `/game/bgm/a.ogg` is stored as `a.ogg`; a
        // file elsewhere is stored as its full path. Both sides are absolute and normalized, so
        // `startsWith` compares like with like.
        settings.playbackBgmPath = file.startsWith(bgmDir) ? bgmDir.relativize(file).toString() : file.toString();
        ModelRenderer2.instance.setSettings(settings);
        this.method_25419();
    }

    private void chooseCameraBenchmark() {
        try {
            benchmarkPath = CameraBenchmarkTrack.ensureBenchmarkCameraVmd(ModelRenderer2.instance.getConfigDir()).toString();
        } catch (IOException ex) {
            return;
        }
        finish();
    }

    private Path folder() {
        // A folder given to the constructor takes precedence over the configured motion folder.
        if (dir != null) {
            return dir.toAbsolutePath().normalize();
        }
        return ModelConfig.resolveMotionDir(ModelRenderer2.instance.getGameDir(), ModelRenderer2.instance.getSettings())
                .toAbsolutePath().normalize();
    }

    private List<Path> listFiles() {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder())) {
            for (Path file : stream) {
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                // Names are lowercased first, so `.OGG`, `.WAV` and `.VMD` also match; directories
                // are skipped.
                if (Files.isRegularFile(file) && (bgm ? name.endsWith(".ogg") || name.endsWith(".wav") : name.endsWith(".vmd"))) {
                    files.add(file);
                }
            }
        } catch (IOException ignored) {
        }
        // A null comparator sorts the paths in their natural order.
        files.sort(null);
        return files;
    }
}
