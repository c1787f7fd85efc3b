package example;

import com.zalbetro.ngengine.TestAssets;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.GraphPipelineManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.List;

/** A game folder with a tiny model, state-machine VMDs and an animation config; runs the host and keeps what it printed (the one place that runs it). */
final class ModGame {
    /**
     * All tests using the default model resolve this path, relative to the game folder.
     */
    static final String MODEL = "mods/JaltaLix/pmxModels/Tiny/Tiny.pmx";
    final Path dir;
    final StringBuilder printed = new StringBuilder();

    ModGame(Path dir) {
        this.dir = dir;
    }

    /** Writes the model (unless told not to), VMDs turning the upper body a different amount per state, an MMDB3 and the config. */
    ModGame write(boolean model, String pmxPath) throws Exception {
        // model = false lets tests start with the model missing or use other models, while the
        // chosen path is still written.
        if (model) TestAssets.pmx(dir.resolve(MODEL));
        String[] names = {"stand", "walk", "run", "jump", "fall"};
        for (int i = 0; i < names.length; i++) {
            // half is 0.05, 0.10 … 0.25 for stand … fall, so every state's pose differs.
            float half = 0.05f * (i + 1);
            float[] pose = {0, 0, 0, (float) Math.sin(half), 0, 0, (float) Math.cos(half)};
            TestAssets.vmd(dir.resolve("mods/JaltaLix/motions/" + names[i] + ".vmd"), TestAssets.UPPER_BODY, new int[] {0, 30}, new float[][] {pose, pose}, null);
        }
        TestAssets.mmdb3(dir.resolve("mods/JaltaLix/mmdb3/database.mmdb3"));
        ModelRepo.choose(dir, pmxPath);
        // Files.writeString does not create folders, so config/jaltalix must already exist here.
        // In this config idle uses stand.vmd by FK, while walk, run and jump use motion matching.
        Files.writeString(dir.resolve("config/jaltalix/animation_full.json"), """
                {"layers": [{"name": "body", "stateInput": "BodyState", "defaultSource": "mm", "states": {
                  "idle": {"source": "fk", "vmd": "stand.vmd", "loop": true}, "idle_battle": {"source": "fk", "vmd": "stand.vmd", "loop": true},
                  "walk": {"source": "mm"}, "run": {"source": "mm"}, "jump": {"source": "mm"}}}]}""");
        return this;
    }

    /**
     * Runs the host on the commands, taken one at a time: a Runnable is a check run at that point, a BooleanSupplier
     * lets ticks pass until it holds (at most 20 seconds of game time).
     */
    boolean run(boolean dev, List<Object> commands) throws Exception {
        // The real stdout is kept so it can be restored, even if the host throws.
        PrintStream out = System.out;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Sends every byte both to the console and to copy. Autoflush and UTF-8 keep non-ASCII
        // labels intact.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override public void write(int b) { out.write(b); copy.write(b); }
            @Override public void write(byte[] b, int off, int len) { out.write(b, off, len); copy.write(b, off, len); }
        }, true, StandardCharsets.UTF_8));
        // The host pulls commands through this iterator, so each check runs at its exact point in
        // the game. get is unsupported because only iteration is used.
        List<String> lazy = new AbstractList<>() {
            @Override public String get(int i) { throw new UnsupportedOperationException(); }
            @Override public int size() { return commands.size(); }
            @Override public Iterator<String> iterator() {
                return new Iterator<>() {
                    int next, waited;
                    @Override public boolean hasNext() { return next < commands.size(); }
                    @Override public String next() {
                        Object command = commands.get(next);
                        if (command instanceof BooleanSupplier until) {
                            // Returns at most 400 "wait 1" steps, which is 20 seconds at 20 ticks
                            // per second. After that it moves on without failing; the test's own
                            // asserts decide.
                            if (!until.getAsBoolean() && waited++ < 400) return "wait 1";
                            // Reset so the next supplier gets its own 400 ticks.
                            waited = 0;
                            next++;
                            // "" is an empty step, so the iterator always hands back a string.
                            return "";
                        }
                        next++;
                        if (command instanceof Runnable check) {
                            check.run();
                            return "";
                        }
                        return (String) command;
                    }
                };
            }
        };
        try {
            return new ExampleHost().run(dir, dev, false, lazy);
        } finally {
            System.setOut(out);
            printed.append(copy.toString(StandardCharsets.UTF_8));
        }
    }

    /** Runs the host with the commands (separated by ";") and answers what it printed; fails when the mod does not start. */
    static String run(Path game, boolean dev, String commands) throws Exception {
        ModGame mod = new ModGame(game);
        // Commands are split on ";" with any surrounding spaces. A false result from the host
        // means the mod did not start.
        if (!mod.run(dev, Arrays.asList((Object[]) commands.split("\\s*;\\s*")))) throw new AssertionError("the mod did not start");
        return mod.printed.toString();
    }

    /** The skinned vertices the mod uploads to draw the model this frame. */
    static float[] drawnVertices() {
        GraphPipelineManager pipeline = CsmClientRuntime.graphPipeline();
        ByteBuffer buffer = pipeline.getVertexBuffer();
        // 4 bytes per float, counted from the buffer's current position.
        float[] v = new float[buffer.remaining() / 4];
        buffer.asFloatBuffer().get(v);
        return v;
    }
}
