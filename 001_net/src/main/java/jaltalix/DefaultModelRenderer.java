package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.nodes.model.ModelHandle;
import com.zalbetro.ngengine.nodes.model.PmxModelNode;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.norterio.jaltalix.client.runtime.CsmClientRenderHooks;
import net.norterio.jaltalix.client.runtime.CsmClientCoordinatorAccess;
import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;
import net.norterio.jaltalix.client.runtime.CsmWorldRendererAccess;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode;

import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The façade installed at bootstrap. Settings are the config folder's {@code jaltalix.json} (read again when the
 * file changed on disk, so saves made by the runtime are seen; a change is saved and handed to the runtime through
 * {@link CsmClientCoordinatorAccess}); setting the model path hot loads it. Preview players (keyed by id: the main
 * screen's slots, the gesture preview 92, the gear HUD's pose 10, the benchmark 80) each hold a PMX model and a VMD
 * motion from the shared VMD cache; drawing a player advances its motion at 30 frames a second and draws it, posed,
 * with a renderer made as the loaded model's is (RendererRegistry) in a ModelHolder, straight into the screen's box
 * (the façade draws from the pending tasks GuiRenderHookMixin runs after the GUI). The stage is GuiStageRenderer's
 * flat stage in the viewport the main screen sets; the overlay and ground calls draw a slot's model with the
 * renderer's overlay pass; the placeholder is the loading box of CsmClientRenderHooks. The equipment editor's group
 * calls draw nothing here.
 */
public class DefaultModelRenderer extends ModelInstance {

    /**
     * Motions advance by wall-clock time at this rate. A draw 16.7 ms after the last one moves the
     * motion by about 0.5 frames.
     */
    private static final float VMD_FPS = 30.0f;

    private ModelConfig settings;
    private FileTime settingsStamp;
    private String filePath = "";
    private String label = "";
    private boolean active = true;
    private final Map<Integer, Player> players = new HashMap<>();
    private final Map<String, Long> vmdCache = new HashMap<>();
    private final Map<Integer, AttachmentDescriptor> groups = new HashMap<>();
    private final BgmPlayer bgm = new BgmPlayer();
    private long lastStateNanos;
    private float frameMs;
    private String bgmPath;
    private int[] viewport;
    private int slideDirection;
    private long slideStartNanos;
    private static final float SLIDE_SECONDS = 0.25f;

    /**
     * One preview per id. The model, renderer and holder belong to it and are freed together in
     * removePlayer. motion is 0 while no motion plays, and renderer and holder stay null until the
     * first draw.
     */
    private static final class Player {
        final PmxModel model = new PmxModel();
        String path = "";
        PmxModel.PoseMode poseMode = PmxModel.PoseMode.DEFAULT;
        long motion;
        long lastNanos;
        int certBits;
        ManagedRenderer renderer;
        ModelHolder holder;
        float panX, panY;
    }

    // ---- settings and paths ----

    @Override
    public Path getConfigDir() {
        return CsmClientEnvironment.configDir();
    }

    @Override
    public Path getGameDir() {
        return CsmClientEnvironment.gameDir();
    }

    /**
     * Settings are cached and reloaded only when the config file's modified time differs from the
     * stamp taken at the last load or save, so edits written by the runtime are picked up.
     */
    @Override
    public synchronized ModelConfig getSettings() {
        FileTime stamp = stampOf(ConfigPaths.getMainConfigPath(getConfigDir()));
        // A missing or unreadable file stamps as null. Null equals null, so a cached copy is kept
        // until the file appears again.
        if (settings == null || !Objects.equals(stamp, settingsStamp)) {
            settings = ConfigStore.loadOrCreate(getConfigDir());
            // The stamp is taken after loading, so the next call compares against the file as it
            // stands now.
            settingsStamp = stampOf(ConfigPaths.getMainConfigPath(getConfigDir()));
        }
        return settings;
    }

    @Override
    public synchronized void setSettings(ModelConfig settings) {
        // The file is saved before it is stamped, so this object's own save is not later taken for
        // an outside change and reloaded.
        ConfigStore.save(getConfigDir(), settings);
        this.settings = settings;
        this.settingsStamp = stampOf(ConfigPaths.getMainConfigPath(getConfigDir()));
        CsmClientCoordinatorAccess.applyRuntimeConfig(settings);
    }

    private static FileTime stampOf(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** The player's model path: the one last set, else the configured one. */
    @Override
    public String getModelPath() {
        // A blank set path counts as unset and falls back to the configured path. A null
        // configured path reads as "".
        if (!filePath.isBlank()) {
            return filePath;
        }
        String configured = getSettings().pmxPath;
        return configured != null ? configured : "";
    }

    @Override
    public void setFilePath(String path) {
        // Null is stored as "", which getModelPath treats as unset.
        filePath = path != null ? path : "";
        CsmClientCoordinatorAccess.hotLoadModel(filePath);
    }

    @Override
    public float getScale() {
        return getSettings().scale;
    }

    @Override
    public void setLabel(String label) {
        this.label = label != null ? label : "";
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setParameter(String key, String value, float strength) {
    }

    @Override
    public String getDescription() {
        return "";
    }

    // ---- preview players ----

    @Override
    public void loadPlayerModel(int id, String path, PmxModel.PoseMode poseMode) {
        if (path == null || path.isBlank()) {
            return;
        }
        Player player = players.get(id);
        // If the same path is already loaded, the player, its renderer and any playing motion are
        // kept.
        if (player != null && player.path.equals(path) && player.model.pmxPtr != 0L) {
            return;
        }
        // The old player is removed before the new load, so a failed load leaves no player under
        // this id.
        removePlayer(id);
        player = new Player();
        if (!player.model.load(path, poseMode)) {
            return;
        }
        player.path = path;
        player.poseMode = poseMode;
        // The player takes the configured scale here; setPlayerScale or sync can change it later.
        player.model.scale = getScale();
        player.certBits = certBits(path, player.model);
        players.put(id, player);
    }

    /**
     * The model's certification badges (MainScreen's bits): humanoid, ragdoll config, first-person camera bone, RPG
     * item bones (the ModelHandle as the pipeline's PMX node loads it), PBR layers.
     */
    private static int certBits(String path, PmxModel model) {
        // The model is loaded a second time through a throwaway pipeline node, only to read its
        // flags. The node is destroyed before returning.
        PmxModelNode node = new PmxModelNode();
        node.modelPath = path;
        FrameContext context = new FrameContext();
        context.enginePtr = NativeEngine.engineHandle;
        node.init(context);
        node.execute(context);
        // A humanoid model with render layers gives 1 | 16 = 17.
        int bits = 0;
        // Without a ModelHandle, only the layer bit (16) can be set.
        if (node.model instanceof ModelHandle handle) {
            bits = (handle.isHumanoidDetected() ? 1 : 0) | (handle.isRagdollReady() ? 2 : 0)
                    | (handle.hasFpsMode() ? 4 : 0) | (handle.hasRpgMode() ? 8 : 0);
        }
        node.destroy();
        List<?> layers = model.getRenderData().layers;
        return layers != null && layers.stream().anyMatch(Objects::nonNull) ? bits | 16 : bits;
    }

    @Override
    public int getCertBits(int slot) {
        Player player = players.get(slot);
        return player != null ? player.certBits : 0;
    }

    @Override
    public void setPlayerScale(int id, float scale) {
        Player player = players.get(id);
        if (player != null) {
            player.model.scale = scale;
        }
    }

    @Override
    public boolean hasPlayer(int id) {
        Player player = players.get(id);
        return player != null && player.model.pmxPtr != 0L;
    }

    @Override
    public boolean hasModel(int slot) {
        return hasPlayer(slot);
    }

    @Override
    public void playVmd(int id, String vmdPath, boolean loop) {
        Player player = players.get(id);
        if (player == null || vmdPath == null || vmdPath.isBlank()) {
            return;
        }
        // VMDs are shared across players by path and are freed only in clearVmdCache.
        long vmd = vmdCache.computeIfAbsent(vmdPath, p -> DataFlowBridge.dfVmdLoadFile(NativeEngine.engineHandle, p));
        // A failed load (0) is not cached, so a later call tries the file again.
        if (vmd == 0L) {
            vmdCache.remove(vmdPath);
            return;
        }
        // Any motion already on this player is destroyed before the new context replaces it.
        stopPlayer(id);
        player.motion = DataFlowBridge.dfMotionCtxCreate(player.model.pmxPtr, vmd);
        DataFlowBridge.dfMotionCtxSetLoop(player.motion, loop ? 1 : 0);
        // Restarting the clock keeps the first advance from counting time from before this call.
        player.lastNanos = System.nanoTime();
    }

    @Override
    public void playOnPlayer(int id, String vmdPath, boolean loop) {
        if (!hasPlayer(id)) {
            loadPlayerModel(id, getModelPath());
        }
        playVmd(id, vmdPath, loop);
    }

    @Override
    public void stopPlayer(int id) {
        Player player = players.get(id);
        if (player == null || player.motion == 0L) {
            return;
        }
        // After the context is destroyed, the bones are reset and their world transforms
        // recomputed, so the stopped preview does not keep the last evaluated pose.
        DataFlowBridge.dfMotionCtxDestroy(player.motion);
        player.motion = 0L;
        DataFlowBridge.dfBonesReset(player.model.bonesPtr, player.model.pmxPtr);
        DataFlowBridge.dfBonesComputeWorld(player.model.bonesPtr, player.model.pmxPtr);
    }

    @Override
    public void removePlayer(int id) {
        // This must run before the player leaves the map, because stopPlayer finds the player by
        // id.
        stopPlayer(id);
        Player player = players.remove(id);
        if (player != null) {
            if (player.renderer != null) {
                player.renderer.dispose();
            }
            player.model.close();
        }
    }

    /** The slot's model leaves the centre: its motion stops. */
    @Override
    public void clearSlot(int slot) {
        stopPlayer(slot);
    }

    @Override
    public void clearState() {
        // Motions stop, but the models stay loaded.
        for (Integer id : List.copyOf(players.keySet())) {
            stopPlayer(id);
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void clearVmdCache() {
        // Every motion is stopped first, so no motion context still refers to a VMD being
        // destroyed.
        clearState();
        for (long vmd : vmdCache.values()) {
            DataFlowBridge.dfVmdDestroy(vmd);
        }
        vmdCache.clear();
    }

    /** Preview playing a motion. */
    @Override
    public boolean isPlaying(int id) {
        Player player = players.get(id);
        return player != null && player.motion != 0L;
    }

    /** Current frame of the preview's motion. */
    @Override
    public float getCurrentFrame(int id) {
        Player player = players.get(id);
        return player != null ? DataFlowBridge.dfMotionCtxGetFrame(player.motion) : 0.0f;
    }

    /** Frame count of the preview's motion. */
    @Override
    public int getTotalFrames(int id) {
        Player player = players.get(id);
        return player != null ? DataFlowBridge.dfMotionCtxGetTotalFrames(player.motion) : 0;
    }

    /** World position of bone {@code boneIndex} in the preview's pose. */
    @Override
    public float[] getBoneWorldPosition(int id, int boneIndex) {
        Player player = players.get(id);
        // An unknown id or an out-of-range index gives null.
        if (player == null || boneIndex < 0 || boneIndex >= player.model.boneCount) {
            return null;
        }
        // All bones are copied, three floats each, and then the requested one is picked. Bone 2
        // reads world[6], world[7] and world[8].
        float[] world = new float[player.model.boneCount * 3];
        DataFlowBridge.dfBoneBufferCopyWorldPositions(player.model.bonesPtr, world, player.model.boneCount);
        return new float[]{world[boneIndex * 3], world[boneIndex * 3 + 1], world[boneIndex * 3 + 2]};
    }

    /** Idle/stand motions of a slot: the first one plays, looping, unless a motion already plays. */
    @Override
    public void setMotionList(int slot, List<String> motionPaths) {
        // The list is ignored while a motion plays, so a running motion is not restarted.
        if (motionPaths != null && !motionPaths.isEmpty() && !isPlaying(slot)) {
            playVmd(slot, motionPaths.getFirst(), true);
        }
    }

    /** Preview players take the configured model scale. */
    @Override
    public void sync() {
        float scale = getScale();
        for (Player player : players.values()) {
            player.model.scale = scale;
        }
    }

    @Override
    public void reset() {
        // Keys are copied because removePlayer changes the map during the loop.
        for (Integer id : List.copyOf(players.keySet())) {
            removePlayer(id);
        }
        groups.clear();
    }

    private void advance(Player player) {
        long now = System.nanoTime();
        // The motion is evaluated by the frames elapsed since the last draw. While inactive or
        // idle the clock still moves, so resuming does not jump ahead by the paused time.
        if (player.motion != 0L && active) {
            float frames = (now - player.lastNanos) / 1.0e9f * VMD_FPS;
            DataFlowBridge.dfMotionEvaluate(player.motion, frames, player.model.bonesPtr, 0L);
            DataFlowBridge.dfBonesComputeWorld(player.model.bonesPtr, player.model.pmxPtr);
        }
        player.lastNanos = now;
    }

    /** The player's renderer, made on its first draw as the loaded model's is, in a ModelHolder. */
    private static ModelHolder holder(Player player) {
        // The renderer and holder are made together and only here; removePlayer disposes the
        // renderer.
        if (player.holder == null) {
            player.renderer = RendererRegistry.create(player.model);
            player.renderer.setTextureManager(new AttachmentWorld());
            player.renderer.onInit();
            ((ModelRenderer) player.renderer).setShouldRender(true);
            player.holder = new ModelHolder(new ModelRenderer3((ModelRenderer) player.renderer), player.model);
        }
        return player.holder;
    }

    /** A box of the screen (GUI pixels, y down) in GL window pixels (y up): {x, y, w, h}. */
    private static int[] toWindow(int x, int y, int w, int h) {
        class_1041 window = class_310.method_1551().method_22683();
        // With a scale of 2 and window.method_4506() at 1080, box (10, 20, 100, 50) becomes {20,
        // 940, 200, 100}. The y value is measured to the box's bottom edge.
        float scale = (float) window.method_4506() / window.method_4502();
        return new int[]{Math.round(x * scale), window.method_4506() - Math.round((y + h) * scale),
                Math.round(w * scale), Math.round(h * scale)};
    }

    /** Draws the player in the box, posed by its motion (skinned on the CPU), the camera turned by rotation and panned. */
    @Override
    public void renderPlayer(int id, int x, int y, int w, int h, Quaternion rotation, float offsetX, float offsetY) {
        Player player = players.get(id);
        if (player == null) {
            return;
        }
        // The holder is made even before the model is ready. advance runs before the readiness
        // check, so the motion clock keeps moving while the model loads.
        ModelHolder holder = holder(player);
        advance(player);
        if (!holder.model.isReady()) {
            return;
        }
        // Skinned vertices are uploaded on every draw.
        player.renderer.uploadData(player.model.skinOnCpu());
        // The pan is kept for renderOverlay, which redraws with the pan of the last draw.
        player.panX = offsetX;
        player.panY = offsetY;
        int[] box = toWindow(x, y, w, h);
        holder.renderInViewport(box[0], box[1], box[2], box[3], rotation.w, rotation.x, rotation.y, rotation.z, offsetX, offsetY, true);
    }

    /** A carousel slot; the model just turned to the centre slides in from its side. */
    @Override
    public void renderModel(int slot, int x, int y, int w, int h, Quaternion rotation, float offsetX, float offsetY) {
        // left falls from 1 to 0 over SLIDE_SECONDS after setSlotDirection. At 0.1 s it is 0.6,
        // which shifts the centre model by direction × 0.6 model heights. Before any turn
        // slideStartNanos is 0, so left is far below 0 and nothing slides.
        float left = 1.0f - (System.nanoTime() - slideStartNanos) / 1.0e9f / SLIDE_SECONDS;
        Player player = players.get(slot);
        // Only slot 0, the centre, slides.
        if (slot == 0 && left > 0.0f && player != null) {
            offsetX += slideDirection * left * player.model.getHeight();
        }
        renderPlayer(slot, x, y, w, h, rotation, offsetX, offsetY);
    }

    @Override
    public void renderPose(int layer, int x, int y, int w, int h, Quaternion rotation, float cameraX, float cameraY) {
        renderPlayer(layer, x, y, w, h, rotation, cameraX, cameraY);
    }

    @Override
    public void releaseLayer(int layer) {
        removePlayer(layer);
    }

    @Override
    public float[] rootPosition(AttachmentDescriptor descriptor) {
        return bonePosition(descriptor, descriptor.parent);
    }

    /** Position of the named bone in the pose preview (the player loaded with the PREVIEW pose). */
    @Override
    public float[] bonePosition(AttachmentDescriptor descriptor, String boneName) {
        for (Map.Entry<Integer, Player> entry : players.entrySet()) {
            PmxModel model = entry.getValue().model;
            if (entry.getValue().poseMode != PmxModel.PoseMode.PREVIEW) {
                continue;
            }
            for (int i = 0; i < model.boneCount; i++) {
                if (DataFlowBridge.dfPmxGetBoneName(model.pmxPtr, i).equals(boneName)) {
                    return getBoneWorldPosition(entry.getKey(), i);
                }
            }
        }
        return null;
    }

    /**
     * Orthographic view of the preview as renderPose draws it: the camera (turned by {@code rotation}, panned by the
     * camera offset) looks at the model's centre, the box's height showing 1.72 model heights (the renderer's box
     * view); answers {x, y} in screen pixels.
     */
    @Override
    public float[] projectToScreen(int layer, int x, int y, int w, int h, Quaternion rotation, float cameraX, float cameraY,
                                   float px, float py, float pz) {
        Player player = players.get(layer);
        // A model with no height cannot be projected.
        if (player == null || player.model.getHeight() <= 0.0f) {
            return null;
        }
        // The point is taken relative to the model's centre height and the camera pan, as a pure
        // quaternion.
        Quaternion point = new Quaternion(0.0f, px - cameraX, py - player.model.getCenterY() - cameraY, pz);
        // The conjugate is the inverse only for a unit rotation; a non-unit rotation also scales
        // the point.
        Quaternion inverse = new Quaternion(rotation.w, -rotation.x, -rotation.y, -rotation.z);
        Quaternion turned = inverse.multiply(point).multiply(rotation);
        // The box height covers 1.72 model heights: h = 344 with a height of 1.0 gives 200 pixels
        // per unit.
        float pixelsPerUnit = h / (1.72f * player.model.getHeight());
        // Screen y grows downward, hence the minus.
        return new float[]{x + w * 0.5f + turned.x * pixelsPerUnit, y + h * 0.5f - turned.y * pixelsPerUnit};
    }

    // ---- carousel, stage, placeholder, overlay; equipment editor groups: nothing drawn ----

    /** The box of the flat stage. */
    @Override
    public void setViewport(int x, int y, int w, int h) {
        viewport = new int[]{x, y, w, h};
    }

    /** The carousel turns by direction (-1: to the next model): the centre's new model slides in from that side. */
    @Override
    public void setSlotDirection(int direction) {
        slideDirection = direction;
        slideStartNanos = System.nanoTime();
    }

    /** The slot's model, with its motion, moves to slot {@code target}; what that slot held is dropped. */
    @Override
    public void moveSlot(int slot, int target) {
        // The player is taken out before the target is cleared, so moving a slot onto itself keeps
        // its model. The moved player's motion keeps running.
        Player player = players.remove(slot);
        removePlayer(target);
        if (player != null) {
            players.put(target, player);
        }
    }

    /** GuiStageRenderer's flat stage in the viewport box (its 3D stage is private to it). */
    @Override
    public void renderStage(int x, int y, int w, int h, Quaternion rotation, float orbitSpeed, float panSpeed) {
        // Nothing is drawn until setViewport has set a box.
        if (viewport != null) {
            int[] box = toWindow(viewport[0], viewport[1], viewport[2], viewport[3]);
            GuiStageRenderer.render2D(box[0], box[1], box[2], box[3]);
        }
    }

    @Override
    public void renderGround(int x, int y, int w, int h, Quaternion rotation) {
        // The ground uses the player under id 99.
        renderOverlay(99, x, y, w, h, rotation);
    }

    /** The loading box the player shows while its model loads (CsmClientRenderHooks), in the box, turned by rotation. */
    @Override
    public void renderPlaceholder(int x, int y, int w, int h, Quaternion rotation, float alpha) {
        int[] box = toWindow(x, y, w, h);
        // The GL viewport is saved and restored so the placeholder's viewport does not carry into
        // later GUI drawing.
        int[] saved = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, saved);
        GL11.glViewport(box[0], box[1], box[2], box[3]);
        class_4587 pose = new class_4587();
        pose.method_46416(0.0f, -0.9f, -3.0f);
        pose.method_22907(new Quaternionf(rotation.x, rotation.y, rotation.z, rotation.w));
        CsmClientRenderHooks.renderPlaceholderBox(pose, new Quaternionf(), 0xF000F0);
        GL11.glViewport(saved[0], saved[1], saved[2], saved[3]);
    }

    @Override
    public void renderDefault(int x, int y, int w, int h, Quaternion rotation, float alpha) {
        renderPlaceholder(x, y, w, h, rotation, alpha);
    }

    @Override
    public void renderOverlay(int x, int y, int w, int h, Quaternion rotation) {
        renderOverlay(0, x, y, w, h, rotation);
    }

    /** The slot's model, panned as last drawn, with the renderer's overlay pass (over everything) in the box. */
    private void renderOverlay(int slot, int x, int y, int w, int h, Quaternion rotation) {
        Player player = players.get(slot);
        // Nothing is drawn until renderPlayer has made the holder for this slot and its model is
        // ready.
        if (player != null && player.holder != null && player.holder.model.isReady()) {
            int[] box = toWindow(x, y, w, h);
            player.holder.model.drawBox(box[0], box[1], box[2], box[3], rotation.w, rotation.x, rotation.y, rotation.z,
                    player.panX, player.panY, player.model.getCenterY(), player.model.getHeight(), true);
        }
    }

    @Override
    public boolean hasGroup(int group) {
        return groups.containsKey(group);
    }

    @Override
    public void setGroupPose(int group, AttachmentDescriptor pose) {
        groups.put(group, pose);
    }

    @Override
    public void renderGroup(int group, int x, int y, int w, int h, Quaternion rotation, float yaw, float pitch) {
    }

    @Override
    public void renderGroupOverlay(int group, int x, int y, int w, int h, Quaternion rotation, float yaw, float pitch) {
    }

    @Override
    public void renderGroupOutline(int group, int x, int y, int w, int h, Quaternion rotation, float yaw, float pitch) {
    }

    @Override
    public void renderGroupItem(int group, int x, int y, int w, int h, Quaternion rotation, float yaw, float pitch,
                                float offsetX, float offsetY, float offsetZ, int mode, int selection) {
    }

    @Override
    public void renderBackground(int x, int y, int w, int h, Quaternion rotation, float alpha) {
    }

    @Override
    public void finishFrame(int x, int y, int w, int h, Quaternion rotation) {
    }

    // ---- BGM ----

    /** Plays the BGM; a path asked again (as playback asks each tick) is not opened again until playback stops. */
    @Override
    public void playBgm(String path, boolean loop) {
        // A request for the same path as the last one reopens nothing. stopPlayback clears the
        // path, so it plays again after a stop. A null path always reaches bgm.play.
        if (path != null && path.equals(bgmPath)) {
            return;
        }
        bgmPath = path;
        bgm.play(path, loop);
    }

    @Override
    public void setBgmPaused(boolean paused) {
        bgm.setPaused(paused);
    }

    @Override
    public void setBgmTime(float seconds) {
        bgm.seekSeconds(seconds);
    }

    @Override
    public void stopPlayback() {
        bgm.stop();
        bgmPath = null;
    }

    /** Path of the BGM playing ("" when none). */
    @Override
    public String getBgmPath() {
        return bgm.getSourcePath();
    }

    /** Position of the BGM in seconds. */
    @Override
    public float getBgmPositionSeconds() {
        return bgm.getPositionSeconds();
    }

    // ---- state for the stats panel and the perf HUD ----

    /**
     * Frame time and FPS measured between calls (the main screen's stats panel and the perf HUD ask once a frame),
     * the model's file name, the pipeline flow, and the current model's triangles, bones and materials once its
     * preview is loaded; the player renderer's timings of its last frame (pipeline sync, upload, avatar total, draw,
     * attachment prep and render, debug, calls) for the perf HUD.
     */
    @Override
    public RenderSettings sampleStats() {
        RenderSettings state = new RenderSettings();
        long now = System.nanoTime();
        if (lastStateNanos != 0L) {
            float dt = (now - lastStateNanos) / 1.0e6f;
            // The first interval is taken as is, and later ones are smoothed with a weight of 0.1.
            // An average of 16 ms and a 26 ms frame give 17 ms, which reports 59 fps. The first
            // call only sets the clock and reports 0 fps.
            frameMs = frameMs == 0.0f ? dt : frameMs * 0.9f + dt * 0.1f;
        }
        lastStateNanos = now;
        state.frameMs = frameMs;
        state.fps = frameMs > 0.0f ? Math.round(1000.0f / frameMs) : 0;
        String modelPath = getModelPath();
        state.visible = !modelPath.isBlank();
        state.pipelinePath = getSettings().pipelineFlowProfile;
        if (state.visible) {
            state.label = Path.of(modelPath).getFileName().toString();
            // Only a lower-case ".pmx" suffix is removed: "model.pmx" becomes "model", while
            // "model.PMX" stays as it is.
            state.modelName = state.label.endsWith(".pmx") ? state.label.substring(0, state.label.length() - 4) : state.label;
            state.texturePath = state.modelName;
        }
        GraphPipelineManager pipeline = CsmClientRuntime.graphPipeline();
        AnimStateMachineNode machine = pipeline != null ? pipeline.getAnimStateMachineNode() : null;
        // The state fields stay at their defaults when there is no pipeline or state machine.
        if (machine != null) {
            AnimStateMachineNode.RuntimeStateSnapshot current = machine.getRuntimeStateSnapshot();
            state.bodyState = current.bodyState();
            state.upperBodyMode = current.upperBodyMode();
            state.rightAction = current.rightActionState();
            state.leftAction = current.leftActionState();
            state.dualMode = pipeline.getStateDetectorNode() != null && pipeline.getStateDetectorNode().outDualMode;
        }
        if (pipeline != null) {
            GraphPipelineManager.StateSnapshot measured = pipeline.getRenderStateSnapshot();
            state.renderTickMs = measured.renderTickMs;
            state.graphExecMs = measured.graphExecMs;
            state.copyMs = measured.copyMs;
            state.workerMs = measured.workerMs;
            state.publishMs = measured.publishMs;
            state.gpuUs = measured.gpuUs;
            state.submitted = measured.submitted;
            state.published = measured.published;
            state.rejected = measured.rejected;
            state.dropped = measured.dropped;
        }
        // Counts come only from a preview player holding the current model path. If none is
        // loaded, they stay at their defaults.
        for (Player player : players.values()) {
            if (player.path.equals(modelPath)) {
                int[] info = DataFlowBridge.dfPmxGetInfo(player.model.pmxPtr);
                // info[1] is counted in threes, so 30000 gives 10000 triangles.
                state.triangleCount = info[1] / 3;
                state.boneCount = info[2];
                state.materialCount = info[4];
                break;
            }
        }
        ModelRenderer renderer = CsmWorldRendererAccess.current();
        if (renderer != null) {
            RenderEvent event = new RenderEvent();
            renderer.onEvent(event);
            state.pipelineMs = event.cpuTime;
            state.uploadMs = event.gpuTime;
            state.avatarMs = event.avatarMs;
            state.attachMs = event.attachMs;
            state.prepMs = event.prepMs;
            state.drawMs = event.drawMs;
            state.debugMs = event.debugMs;
            state.drawCalls = event.sampleCount;
        }
        return state;
    }
}
