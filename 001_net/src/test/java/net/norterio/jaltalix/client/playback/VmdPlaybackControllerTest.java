/*
 * Tests how VmdPlaybackController schedules a motion and its camera, counts down, and starts the
 * BGM, using a renderer stub that logs every BGM call as a string. Each test writes tiny VMD files
 * into a temporary folder, schedules one, ticks the controller and compares the logged calls.
 * setUp runs before every test and replaces the shared static state: the native engine handle, the
 * graph pipeline, two client fields and the renderer instance. Without it, a test would see the
 * previous test's stub and log.
 */
package net.norterio.jaltalix.client.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import jaltalix.DefaultModelRenderer;
import jaltalix.ModelConfig;
import jaltalix.ModelRenderer2;
import jaltalix.NativeEngine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.core.playback.VmdPlayerRuntime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules a VMD playback rests on: which camera goes with which motion, the 3 s countdown, the BGM delay. */
class VmdPlaybackControllerTest {
    @TempDir
    Path dir;
    /**
     * The stub's getSettings returns this object, so a test sets the BGM path and delay here
     * before it schedules.
     */
    private final ModelConfig config = new ModelConfig();
    /**
     * Holds the stub's calls in order, such as "play", "at 0.50" and "paused". Tests compare
     * against it with List.of or getLast.
     */
    private final List<String> bgm = new ArrayList<>();
    private final VmdPlaybackController playback = new VmdPlaybackController();
    private final class_310 client = class_310.method_1551();

    @BeforeEach
    void setUp() {
        // Each test gets a fresh native engine handle in the static field.
        NativeEngine.engineHandle = DataFlowBridge.dfEngineCreate();
        CsmClientRuntime.setGraphPipeline(new GraphPipelineManager());
        // Gives the shared client fresh class_746 and class_638 instances, so ticks run against
        // objects this test set up.
        client.field_1724 = new class_746();
        client.field_1687 = new class_638();
        // Any earlier test's renderer is replaced. playing starts empty, so getBgmPath returns ""
        // until playBgm is called.
        ModelRenderer2.instance = new DefaultModelRenderer() {
            private String playing = "";
            @Override public ModelConfig getSettings() { return config; }
            @Override public void playBgm(String path, boolean loop) { playing = path; bgm.add("play"); }
            @Override public String getBgmPath() { return playing; }
            // Locale.ROOT keeps the decimal point a dot, so the log reads "at 0.50" under any
            // default locale.
            @Override public void setBgmTime(float seconds) { bgm.add(String.format(Locale.ROOT, "at %.2f", seconds)); }
            // Only pausing is logged; a call with false leaves the log unchanged.
            @Override public void setBgmPaused(boolean paused) { if (paused) bgm.add("paused"); }
        };
    }

    /** A VMD moving one bone over frames 0..30. */
    private Path vmd(String name) throws IOException {
        // 200 bytes is enough for the 181 bytes written; little-endian matches the VMD layout.
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        // The header takes 30 bytes and the model name 20, so the bone section starts at offset
        // 50.
        b.put("Vocaloid Motion Data 0002".getBytes()).position(50);
        // Bone key count 1, then the bone name in its 15-byte field, padded with zeros.
        b.putInt(1).put("bone".getBytes()).position(54 + 15);
        // One key at frame 30: position (0, 0, 0) and quaternion (0, 0, 0, 1), which is no
        // rotation with w written last.
        b.putInt(30).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1);
        // Skips the 64 interpolation bytes, then writes four zero counts for the sections after
        // the bone keys.
        b.position(b.position() + 64).putInt(0).putInt(0).putInt(0).putInt(0);
        // Only the written bytes are saved: 50 + 4 + 15 + 4 + 28 + 64 + 16 = 181.
        return Files.write(dir.resolve(name), java.util.Arrays.copyOf(b.array(), b.position()));
    }

    @Test
    void theCameraIsTheMotionsUnderscoreCameraSiblingEitherWayRound() throws IOException {
        vmd("dance.vmd");
        vmd("dance_Camera.vmd");
        vmd("solo_camera.vmd");
        // The plain motion finds its sibling with "_Camera" added to the name, and scheduling the
        // camera file finds the motion by dropping that suffix.
        assertTrue(playback.schedule(dir.resolve("dance.vmd").toString(), false, true));
        assertEquals("dance_Camera.vmd", playback.getPendingPlaybackOverlay().cameraName());
        assertTrue(playback.schedule(dir.resolve("dance_Camera.vmd").toString(), false, true));
        assertEquals("dance.vmd", playback.getPendingPlaybackOverlay().animationName());
        // No solo.vmd exists, so the lone camera file has no motion to pair with.
        assertFalse(playback.schedule(dir.resolve("solo_camera.vmd").toString(), false, true), "a camera without its motion does not play");
    }

    @Test
    void aNegativeBgmDelayStartsTheMusicDuringTheCountdown() throws IOException {
        // The stub only records the path it is given, so an empty file serves as the song.
        config.playbackBgmPath = Files.writeString(dir.resolve("song.wav"), "").toString();
        config.playbackBgmDelaySeconds = -1f;
        assertTrue(playback.schedule(vmd("dance.vmd").toString(), false, true));
        // With a delay of -1 s the music starts one second before the motion. At 0.05 s per tick
        // (10 ticks = 0.50 s below), ticks 1 to 39 stay silent.
        for (int i = 0; i < 39; i++) playback.tick(client);
        assertEquals(List.of(), bgm, "silent until one second before the motion");
        // Tick 40 is 2.00 s into the 3 s countdown, so the music starts here at position 0.00.
        playback.tick(client);
        assertEquals(List.of("play", "at 0.00"), bgm);
        for (int i = 0; i < 10; i++) playback.tick(client);
        assertEquals("at 0.50", bgm.getLast());
        playback.stop(true);
    }

    @Test
    void aPositiveBgmDelayHoldsTheMusicBackAfterTheStart() throws IOException {
        config.playbackBgmPath = Files.writeString(dir.resolve("song.wav"), "").toString();
        config.playbackBgmDelaySeconds = 1f;
        assertTrue(playback.schedule(vmd("dance.vmd").toString(), false, true));
        // 60 ticks at 0.05 s each cover the whole 3 s countdown. With a +1 s delay the song has
        // been loaded at 0.00 and held paused, not played.
        for (int i = 0; i < 60; i++) playback.tick(client);
        assertEquals(List.of("play", "at 0.00", "paused"), bgm);
        playback.stop(true);
    }
}
