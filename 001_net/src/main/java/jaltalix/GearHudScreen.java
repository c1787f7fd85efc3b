/*
 * Builds and shows a full-screen overlay that lists every gear binding found in the PMX files of
 * the current equipment folder and lets the user hide or show each one. Setup scans the folder,
 * loads per-file configs into GearSlot entries, registers a pose layer with SkeletonRenderer and
 * reads bone names off-thread into `bones`. Each render queues the 3D pose, projects each slot's
 * bone to the screen, spreads the slots around an ellipse and draws connector lines, dots and
 * boxes. A left click on a hovered box flips its flag and writes it back to the config. A right
 * drag spins the pose, and closing releases the layer.
 */
package jaltalix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Full-screen overlay for hiding/showing gear attachments.
 * Center = 3D pose rendered at a rotatable orientation.
 * Ring = bone nodes parented to their attached body bones, spread to avoid overlap.
 * Rotate pose model: right-click and drag horizontally.
 */
public final class GearHudScreen extends class_437
{
    // ── Layout ──
    private static final float PANEL_ASPECT = 1.45f;
    /**
     * Size of each slot box; the same values drive the ring layout, the hover test in render,
     * slotAt and drawSlot, so changing one keeps all four consistent.
     */
    private static final int SLOT_WIDTH = 80;
    private static final int SLOT_HEIGHT = 22;

    /** Maximum directory depth to scan for .pmx files. */
    private static final int WALK_DEPTH = 3;

    // ── Colors ──
    private static final int COLOR_LINE_DIM = 0xAA00CCFF;
    private static final int COLOR_LINE_ACTIVE = 0x55666666;
    private static final int COLOR_SLOT_BG = 0xCC1A1A2E;
    private static final int COLOR_SLOT_SELECTED = 0xCC2A2A4E;
    private static final int COLOR_SLOT_HIDDEN = 0xCC3A1A1A;
    private static final int COLOR_BORDER = 0xFF00CCFF;
    private static final int COLOR_BORDER_SELECTED = 0xFF00FF88;
    private static final int COLOR_BORDER_HIDDEN = 0xFFFF4444;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_TEXT_HIDDEN = 0xFFFF8888;
    private static final int COLOR_TEXT_SELECTED = 0xFFFFFF00;
    private static final int COLOR_WHITE_ALT = 0xFFFFFFFF;
    private static final int COLOR_HINT = 0xFFAAAAAA;
    private static final int DOT_RADIUS = 3;
    private static final int COLOR_DOT = 0xFF00FFCC;
    private static final int COLOR_DOT_HIDDEN = 0xFFFF6666;

    // ── Fields ──
    private final String modelPath;
    private final List<GearSlot> slots = new ArrayList<>();
    private List<Attachments.Attachment> bones;
    /**
     * Layer id handed to every SkeletonRenderer call here; it is loaded during setup and released
     * in method_25419, so only one such screen should hold it at a time.
     */
    private static final int POSE_LAYER = 10;
    /**
     * Index into slots of the box under the mouse as of the last render, or -1 for none; the click
     * handler relies on this value rather than testing the click position itself.
     */
    private int hoveredIndex = -1;
    /**
     * Orientation passed to renderPose and projectToScreen; it is rebuilt from yawAngle by
     * resetRotation whenever the yaw changes.
     */
    private Quaternion rotation = Quaternion.getIdentity();
    /**
     * The constructor calls resetRotation, so this starting value is already applied to rotation
     * on the first frame.
     */
    private float yawAngle = -160f;   // horizontal spin
    private float cameraX, cameraY;
    /**
     * Set once the pose model has been requested from the renderer; the pose is only queued for
     * drawing while this is true.
     */
    private boolean ready;

    /** Debug logging state — dedupes per-slot transform samples. */
    private final Map<String, String> lastSampleText = new HashMap<>();
    private final Map<String, Long> lastSampleTime = new HashMap<>();

    /** Drag state for pose rotation. */
    private boolean dragging;
    private double dragStartX;
    private double dragStartY;
    /**
     * Yaw at the moment the drag began; each drag event adds an offset to this snapshot instead of
     * to the current yaw, so the spin follows the absolute mouse distance.
     */
    private float dragStartYaw;

    /**
     * modelPath may be null or blank; in that case setup builds no slots and no pose layer is
     * loaded.
     */
    public GearHudScreen(String modelPath) {
        super(class_2561.method_43471("csm.gear_hud.title"));
        this.modelPath = modelPath;
        resetRotation();
    }

    /**
     * Rebuilds the slot list from scratch and then starts loading the pose model and its bone
     * names; slots are cleared first so repeated calls never duplicate entries.
     */
    @Override
    protected void method_25426()
    {
        super.method_25426();
        slots.clear();

        if (modelPath != null && !modelPath.isBlank())
        {
            // modelPathObj is the key for loading configs; gearFolder is where the PMX files are
            // searched, and both come from EquipmentLoader.
            Path modelPathObj = EquipmentLoader.resolveEquipmentFolder(modelPath);

            Path gearFolder = EquipmentLoader.currentEquipmentFolder();
            if (gearFolder != null && Files.isDirectory(gearFolder))
            {
                // walk all PMX files recursively
                Map<String, String> pmxFiles = findPmxFiles(gearFolder);
                for (Map.Entry<String, String> e : pmxFiles.entrySet())
                {
                    String relPmx = e.getKey();
                    String pmxAbs = e.getValue();
                    Path pmxPath;
                    // A path string that Path.of rejects only skips that one file.
                    try { pmxPath = Path.of(pmxAbs); } catch (Exception ex) { continue; }

                    // load per-PMX config
                    Map<String, EquipmentModel> configs = EquipmentModel.loadConfigs(modelPathObj, pmxPath);
                    // PMX files without any config contribute no slots.
                    if (configs.isEmpty()) continue;

                    // build descriptor for skeleton-mode filtering
                    for (Map.Entry<String, EquipmentModel> cfgE : configs.entrySet())
                    {
                        EquipmentModel cfg = cfgE.getValue();
                        if (cfg == null) continue;
                        AttachmentDescriptor desc = null;
                        // A descriptor is only built for configs that have bindings; it lets
                        // render ask the renderer for the exact bone position of the attached
                        // equipment.
                        if (pmxPath != null && cfg != null && cfg.hasBindings())
                        {
                            // The key has the form "gearhud:<sanitized base name>:<config key>",
                            // which keeps descriptors from different files and configs apart.
                            AttachmentDescriptor br = EquipmentLoader.buildSkeletalAttachment(
                                    "gearhud:" + EquipmentModel.sanitizeId(EquipmentModel.baseName(pmxPath)) + ":" + EquipmentModel.keyOf(cfg),
                                    pmxPath.toAbsolutePath().toString(), List.of(cfg));
                            // An invalid result leaves desc null, so that config's slots fall back
                            // to the parent-bone lookups during layout.
                            if (br.isValid())
                                desc = new AttachmentDescriptor(br.key, br.equipModel, br.resourceModel,
                                        br.parent, br.transform, br.bindings);
                        }

                        // bindings
                        for (EquipmentModel.Binding b : cfg.getBindings())
                        {
                            // Bindings with a null or blank key are skipped; after this loop a
                            // config with no bindings but a non-blank parent still gets one slot
                            // named after the parent, with no descriptor and shown by default.
                            if (b == null || b.key == null || b.key.isBlank()) continue;
                            slots.add(new GearSlot(b.key, b.bone, relPmx, pmxPath, desc, b.hidden));
                        }

                        // single-bone mode
                        if (cfg.getBindings().isEmpty() && cfg.parent != null && !cfg.parent.isBlank())
                            slots.add(new GearSlot(cfg.parent, cfg.parent, relPmx, pmxPath, null, false));
                    }
                }
            }
        }

        // register gearHUD pose layer + single-pass queue
        SkeletonRenderer sr = SkeletonRenderer.instance;
        // The pose layer is only set up when the renderer exists and a model path is given;
        // otherwise ready stays false and render draws slots without a pose.
        if (sr != null && modelPath != null && !modelPath.isBlank()) {
            sr.loadPlayerModel(POSE_LAYER, modelPath, PmxModel.PoseMode.PREVIEW);
            ready = true;
            // bone names for matching slots come from the CPU PMX parse,
            // read off-thread and merged in when ready.
            final class_310 mc = class_310.method_1551();
            // Bones are parsed on the common fork-join pool; on failure the error is printed and
            // null is delivered, so bones stays null and indexOfBone keeps returning -1 until a
            // successful read.
            CompletableFuture.supplyAsync(() -> {
                try { return Attachments.readBones(Path.of(modelPath)); }
                catch (Exception e) {
                    System.err.println("[JaltaLix] GearHUD: Failed to read PMX bones: " + e.getMessage());
                    return null;
                }
            }).thenAcceptAsync(b -> bones = b, mc);
        }
    }

    // ── Input: click slot to toggle, click+drag background to rotate pose ──

    @Override
    public void method_25419() {
        // release our pose layer
        SkeletonRenderer sr = SkeletonRenderer.instance;
        // Releasing before the super call frees the pose layer before the screen is torn down.
        if (sr != null) sr.releaseLayer(POSE_LAYER);
        super.method_25419();
    }

    @Override
    public boolean method_25421()
    {
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta)
    {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0x88000000);
    }

    /** Re-scan the equipment folder and rebuild the slot list. */
    private void reloadGears() {
        // Follows the same scan as the setup path: clear, resolve folders, walk PMX files, load
        // configs and add one slot per usable binding or per parent-only config.
        slots.clear();
        if (modelPath == null || modelPath.isBlank()) return;
        Path modelPathObj = EquipmentLoader.resolveEquipmentFolder(modelPath);
        Path gearFolder = EquipmentLoader.currentEquipmentFolder();
        if (gearFolder == null || !Files.isDirectory(gearFolder)) return;

        Map<String, String> pmxFiles = findPmxFiles(gearFolder);
        for (var e : pmxFiles.entrySet())
        {
            String relPmx = e.getKey(), pmxAbs = e.getValue();
            Path pmxPath;
            try { pmxPath = Path.of(pmxAbs); } catch (Exception ex) { continue; }
            Map<String, EquipmentModel> configs = EquipmentModel.loadConfigs(modelPathObj, pmxPath);
            if (configs.isEmpty()) continue;

            for (Map.Entry<String, EquipmentModel> cfgE : configs.entrySet())
            {
                EquipmentModel cfg = cfgE.getValue();
                if (cfg == null) continue;
                AttachmentDescriptor desc = makeDescriptor(pmxPath, cfg);
                for (EquipmentModel.Binding b : cfg.getBindings())
                {
                    if (b == null || b.key == null || b.key.isBlank()) continue;
                    slots.add(new GearSlot(b.key, b.bone, relPmx, pmxPath, desc, b.hidden));
                }
                if (cfg.getBindings().isEmpty() && cfg.parent != null && !cfg.parent.isBlank())
                    slots.add(new GearSlot(cfg.parent, cfg.parent, relPmx, pmxPath, null, false));
            }
        }
    }

    /**
     * Returns null when the path or config is missing, when the config has no bindings or when the
     * built attachment is not valid; otherwise a new descriptor built from the result's fields.
     */
    private static AttachmentDescriptor makeDescriptor(Path equipModelPath, EquipmentModel cfg) {
        if (equipModelPath == null || cfg == null || !cfg.hasBindings()) return null;
        AttachmentDescriptor br = EquipmentLoader.buildSkeletalAttachment(
                "gearhud:" + EquipmentModel.sanitizeId(EquipmentModel.baseName(equipModelPath))
                        + ":" + EquipmentModel.keyOf(cfg),
                equipModelPath.toAbsolutePath().toString(), List.of(cfg));
        if (br.isValid()) return new AttachmentDescriptor(br.key, br.equipModel, br.resourceModel, br.parent,
                br.transform, br.bindings);
        return null;
    }

    /** Recursively collect all .pmx under folder, sorted by relative path. */
    private static Map<String, String> findPmxFiles(Path folder)
    {
        // LinkedHashMap keeps insertion order, so the sorted walk order survives into the returned
        // map.
        Map<String, String> out = new LinkedHashMap<>();
        if (folder == null || !Files.isDirectory(folder)) return out;
        // Depth 3 counts from the folder itself, so files up to three directory levels below it
        // are included.
        try (Stream<Path> walk = Files.walk(folder, WALK_DEPTH))
        {
            // The extension test is case-insensitive, so "Hat.PMX" matches; sorting is by full
            // path string ignoring case. An I/O failure during the walk is swallowed and the map
            // built so far is returned.
            walk.filter(p -> p.toString().toLowerCase().endsWith(".pmx"))
                    .sorted(Comparator.comparing(Path::toString, String.CASE_INSENSITIVE_ORDER))
                    .forEach(p -> out.put(folder.relativize(p).toString(),
                            p.toAbsolutePath().toString()));
        }
        catch (IOException | UncheckedIOException e) { /* ignore */ }
        return out;
    }

    /**
     * Same steps as the end of setup: request the pose model on POSE_LAYER, mark ready, and fill
     * bones later through the executor returned by class_310.method_1551().
     */
    private void loadBonesAsync() {
        SkeletonRenderer sr = SkeletonRenderer.instance;
        if (sr == null || modelPath == null || modelPath.isBlank()) return;
        sr.loadPlayerModel(POSE_LAYER, modelPath, PmxModel.PoseMode.PREVIEW);
        ready = true;

        final var mc = class_310.method_1551();
        CompletableFuture.supplyAsync(() -> {
            try { return Attachments.readBones(Path.of(modelPath)); }
            catch (Exception e) {
                System.err.println("[JaltaLix] GearHUD: Failed to read PMX bones: " + e.getMessage());
                return null;
            }
        }).thenAcceptAsync(b -> bones = b, mc);
    }


    // ── Render: 3D pose in center, draggable slots ring ──

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta)
    {
        // Each frame recomputes all slot positions from the current rotation and bone data, so
        // moving bones or a new yaw reposition the ring immediately.
        super.method_25394(g, mouseX, mouseY, delta);
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        // ── 3D POSE: queue render ──
        SkeletonRenderer sr = SkeletonRenderer.instance;
        if (sr != null && ready) {
            // The pose panel is sized from the screen height only; at height 480 it is 216 by 360
            // pixels centred on (cx, cy).
            final int pw = (int)(this.field_22790 * 0.45f);
            final int ph = (int)(this.field_22790 * 0.75f);
            final int px = cx - pw / 2, py = cy - ph / 2;
            // The pose is queued on the renderer rather than drawn here; the lambda reads rotation
            // and camera fields when the renderer runs it.
            sr.addPending(() -> sr.renderPose(POSE_LAYER, px, py, pw, ph, rotation, cameraX, cameraY));
        }

        // ── SLOTS: compute positions + draw
        float radiusX = this.field_22789 * 0.35f;
        // Slots sit on an ellipse whose radii are 35% of the screen width and height, e.g. 298.9
        // by 168 on an 854 by 480 screen.
        float radiusY = this.field_22790 * 0.35f;

        int n = slots.size();
        if (n != 0)
        {
            SkeletonRenderer pr = SkeletonRenderer.instance;
            // Uses the identical rectangle, rotation and camera offsets as the queued renderPose
            // call, so projected points are computed in the same frame as the drawn pose.
            int pw = (int)(this.field_22790 * 0.45f), ph = (int)(this.field_22790 * 0.75f);
            int px = cx - pw / 2, py = cy - ph / 2;

            for (GearSlot slot : slots)
            {
                // Cleared each frame so a slot that could be placed last frame must earn its
                // position again.
                slot.placed = false;
                float[] rootPose = null;
                float[] bindingPose = null;
                float[] parentPose = null;
                float[] chosenPose = null;
                float[] proj = null;
                String poseSource = "none";
                if (pr != null)
                {
                    // First choice: the bone position reported for the slot's own descriptor; it
                    // only wins when the position has at least three components and the projection
                    // returns a point.
                    if (slot.descriptor != null)
                    {
                        rootPose = pr.rootPosition(slot.descriptor);
                        bindingPose = pr.bonePosition(slot.descriptor, slot.boneName);
                        if (bindingPose != null && bindingPose.length >= 3)
                        {
                            proj = pr.projectToScreen(POSE_LAYER, px, py, pw, ph, rotation, cameraX, cameraY,
                                    bindingPose[0], bindingPose[1], bindingPose[2]);
                            if (proj != null)
                            {
                                chosenPose = bindingPose;
                                poseSource = "binding";
                                slot.poseX = proj[0]; slot.poseY = proj[1]; slot.placed = true;
                            }
                        }
                    }

                    // The lookup name is the binding's bone (parentName) when present, else the
                    // slot's own name.
                    String parentName = slotLabel(slot);
                    int parentIdx = indexOfBone(parentName);
                    if (!slot.placed && parentIdx >= 0)
                    {
                        // Second choice: the live world position of that bone in the pose layer,
                        // indexed by its position in the CPU-parsed bone list.
                        float[] liveParentPose = pr.getBoneWorldPosition(POSE_LAYER, parentIdx);
                        if (liveParentPose != null && liveParentPose.length >= 3)
                        {
                            parentPose = liveParentPose;
                            proj = pr.projectToScreen(POSE_LAYER, px, py, pw, ph, rotation, cameraX, cameraY,
                                    liveParentPose[0], liveParentPose[1], liveParentPose[2]);
                            if (proj != null)
                            {
                                chosenPose = liveParentPose;
                                poseSource = "fallback-live-parent";
                                slot.poseX = proj[0]; slot.poseY = proj[1]; slot.placed = true;
                            }
                        }
                    }

                    // Third choice: the bone's rest position from the parsed bone list, which only
                    // exists once the async read has finished.
                    if (!slot.placed && bones != null && parentIdx >= 0 && parentIdx < bones.size())
                    {
                        Attachments.Attachment p = bones.get(parentIdx);
                        proj = pr.projectToScreen(POSE_LAYER, px, py, pw, ph, rotation, cameraX, cameraY,
                                p.bindX, p.bindY, p.bindZ);
                        if (proj != null)
                        {
                            chosenPose = new float[] { p.bindX, p.bindY, p.bindZ };
                            poseSource = "fallback-rest-parent";
                            slot.poseX = proj[0]; slot.poseY = proj[1]; slot.placed = true;
                        }
                    }
                }
                // Last resort: the screen centre, so after this every slot is placed and has an
                // angle for the ring.
                if (!slot.placed)
                {
                    slot.poseX = cx; slot.poseY = cy; slot.placed = true;
                    chosenPose = null;
                    proj = new float[] { slot.poseX, slot.poseY };
                    poseSource = "fallback-center";
                }
                // Records which of the four sources won plus every candidate vector, throttled per
                // slot by logSample.
                logSample(slot, poseSource, rootPose, bindingPose, parentPose, chosenPose, proj);
            }

            // compute angles for redistribution
            for (GearSlot s : slots)
                s.angle = (float)Math.atan2((s.poseY - cy) / radiusY, (s.poseX - cx) / radiusX);

            // sort by angle
            List<Integer> order = new ArrayList<>();
            // order holds slot indexes sorted by angle; the spreading below compares neighbours in
            // this fixed order without re-sorting.
            for (int i = 0; i < n; i++) order.add(i);
            order.sort(Comparator.comparingDouble(i -> slots.get(i).angle));

            // enforce min spacing using ellipse arc length (Ramanujan approx).
            float b = radiusY, a = radiusX;
            // Ramanujan's circumference approximation: with a = 298.9 and b = 168, h is about
            // 0.0786 and arcLen about 1495.8.
            float sum = a + b, dif = a - b;
            float h = dif * dif / (sum * sum);
            float arcLen = (float)(Math.PI * sum * (1.0 + 3.0f * h / (10.0 + Math.sqrt(4.0f - 3.0f * h))));
            // The angle whose share of a full turn equals 88 over the circumference; for arcLen
            // 1495.8 this is about 0.37 radians.
            float minSpacing = 88.0f / arcLen * 2.0f * (float)Math.PI;

            // spread overlapping angles
            int m = order.size();
            // Up to ten passes over each neighbour pair, including the wrap-around pair of last
            // and first; a pass with no change stops early.
            if (m > 1)
            {
                for (int iter = 0; iter < 10; iter++)
                {
                    boolean changed = false;
                    for (int i = 0; i < m; i++)
                    {
                        int j = (i + 1) % m;
                        GearSlot s1 = slots.get(order.get(i));
                        GearSlot s2 = slots.get(order.get(j));
                        // The difference is wrapped into [-π, π] and then shifted into [0, 2π), so
                        // the last-to-first pair measures the gap across the ±π seam.
                        float diff = s2.angle - s1.angle;
                        while (diff < -(float)Math.PI) diff += 2f * (float)Math.PI;
                        while (diff > (float)Math.PI) diff -= 2f * (float)Math.PI;
                        if (diff < 0) diff += 2f * (float)Math.PI;
                        if (diff < minSpacing)
                        {
                            // Each slot of a tight pair moves half the shortfall; angles 0.0 and
                            // 0.1 with spacing 0.37 become -0.135 and 0.235, exactly 0.37 apart.
                            float push = (minSpacing - diff) / 2f;
                            s1.angle -= push;
                            s2.angle += push;
                            changed = true;
                        }
                    }
                    // Ten passes may still leave overlaps when many slots crowd together; no
                    // further correction follows.
                    if (!changed) break;
                }
            }

            // apply final positions
            for (int i = 0; i < n; i++)
            {
                GearSlot slot = slots.get(i);
                // The box centre is the ellipse point at the final angle; subtracting half the box
                // size turns it into the top-left corner.
                float x = cx + radiusX * (float)Math.cos(slot.angle);
                float y = cy + radiusY * (float)Math.sin(slot.angle);
                slot.slotX = x - SLOT_WIDTH / 2f;
                slot.slotY = y - SLOT_HEIGHT / 2f;
            }
        }

        // hit test
        hoveredIndex = -1;
        // The first box containing the mouse wins, so where boxes overlap the one earlier in the
        // list is hovered.
        for (int i = 0; i < slots.size(); i++)
        {
            GearSlot s = slots.get(i);
            if (mouseX >= s.slotX && mouseX < s.slotX + SLOT_WIDTH
                    && mouseY >= s.slotY && mouseY < s.slotY + SLOT_HEIGHT)
            {
                hoveredIndex = i;
                break;
            }
        }

        // draw connector lines
        for (int i = 0; i < slots.size(); i++)
        {
            // Lines run from the projected bone to the box centre; they are drawn first so dots
            // and boxes paint over their ends.
            GearSlot slot = slots.get(i);
            if (!slot.placed) continue;
            int lc = slot.hidden ? COLOR_LINE_ACTIVE : COLOR_LINE_DIM;
            int px2 = (int)slot.poseX, py2 = (int)slot.poseY;
            int sx = (int)(slot.slotX + SLOT_WIDTH / 2f), sy = (int)(slot.slotY + SLOT_HEIGHT / 2f);
            drawLine(g, px2, py2, sx, sy, lc);
        }

        // draw bone dots at projected pose positions
        for (GearSlot slot : slots)
        {
            if (!slot.placed) continue;
            // Each dot is a 7 by 7 square centred on the projected bone.
            int dc = slot.hidden ? COLOR_DOT_HIDDEN : COLOR_DOT;
            int bx = (int)slot.poseX, by = (int)slot.poseY;
            g.method_25294(bx - DOT_RADIUS, by - DOT_RADIUS, bx + DOT_RADIUS, by + DOT_RADIUS, dc);
        }

        // draw gear slots
        for (int i = 0; i < slots.size(); i++)
        {
            // Boxes are drawn last so they cover lines and dots beneath them.
            GearSlot slot = slots.get(i);
            boolean isSelected = (i == hoveredIndex);
            drawSlot(g, slot, isSelected);
        }

        // draw labels
        String title = class_2561.method_43471("csm.gear_hud.title").getString();
        // Title is centred near the top and the hint near the bottom edge, both from translation
        // keys.
        int tw = this.field_22793.method_1727(title);
        g.method_51433(this.field_22793, title, (this.field_22789 - tw) / 2, 8, COLOR_WHITE, true);

        String hint = class_2561.method_43471("csm.gear_hud.hint").getString();
        int hw = this.field_22793.method_1727(hint);
        g.method_51433(this.field_22793, hint, (this.field_22789 - hw) / 2, this.field_22790 - 16, COLOR_HINT, true);
    }

    /** Queue the 3D pose model for rendering. */
    private void queuePoseRender(int sx, int sy)
    {
        // Queues the same centred panel as render, with the panel centre given by sx and sy.
        SkeletonRenderer renderer = SkeletonRenderer.instance;
        if (renderer == null || !ready) return;
        int btnW = (int)(this.field_22790 * 0.45f);
        int btnH = (int)(this.field_22790 * 0.75f);
        int btnX = sx - btnW / 2, btnY = sy - btnH / 2;
        renderer.addPending(() -> renderer.renderPose(POSE_LAYER,
                btnX, btnY, btnW, btnH, rotation, cameraX, cameraY));
    }

    /**
     * Position the gear slots in a ring around the pose model.
     * Projects each bone's (or its parent's) position to screen
     * coordinates, then spreads overlapping slots.
     */
    private void layoutSlots(int cx, int cy, float radiusX, float radiusY)
    {
        // Same placement pipeline as render: per-slot fallback chain, angle on the ellipse,
        // spreading through arcSpacing and spreadSlots, then box corners.
        int n = slots.size();
        if (n == 0) return;

        SkeletonRenderer pr = SkeletonRenderer.instance;
        int pw = (int)(this.field_22790 * 0.45f), ph = (int)(this.field_22790 * 0.75f);
        int px = cx - pw / 2, py = cy - ph / 2;

        for (GearSlot slot : slots)
        {
            slot.placed = false;
            float[] rootPose = null;
            float[] bindingPose = null;
            float[] parentPose = null;
            float[] chosenPose = null;
            float[] proj = null;
            String poseSource = "none";
            if (pr != null)
            {
                if (slot.descriptor != null)
                {
                    rootPose = pr.rootPosition(slot.descriptor);
                    bindingPose = pr.bonePosition(slot.descriptor, slot.boneName);
                    if (bindingPose != null && bindingPose.length >= 3)
                    {
                        proj = pr.projectToScreen(POSE_LAYER, px, py, pw, ph, rotation, cameraX, cameraY,
                                bindingPose[0], bindingPose[1], bindingPose[2]);
                        if (proj != null)
                        {
                            chosenPose = bindingPose;
                            poseSource = "binding";
                            slot.poseX = proj[0]; slot.poseY = proj[1]; slot.placed = true;
                        }
                    }
                }

                String parentName = slotLabel(slot);
                int parentIdx = indexOfBone(parentName);

                if (!slot.placed && parentIdx >= 0)
                {
                    float[] liveParentPose = pr.getBoneWorldPosition(POSE_LAYER, parentIdx);
                    if (liveParentPose != null && liveParentPose.length >= 3)
                    {
                        parentPose = liveParentPose;
                        proj = pr.projectToScreen(POSE_LAYER, px, py, pw, ph, rotation, cameraX, cameraY,
                                liveParentPose[0], liveParentPose[1], liveParentPose[2]);
                        if (proj != null)
                        {
                            chosenPose = liveParentPose;
                            poseSource = "fallback-live-parent";
                            slot.poseX = proj[0]; slot.poseY = proj[1]; slot.placed = true;
                        }
                    }
                }

                if (!slot.placed && bones != null && parentIdx >= 0 && parentIdx < bones.size())
                {
                    Attachments.Attachment p = bones.get(parentIdx);
                    proj = pr.projectToScreen(POSE_LAYER, px, py, pw, ph, rotation, cameraX, cameraY,
                            p.bindX, p.bindY, p.bindZ);
                    if (proj != null)
                    {
                        chosenPose = new float[] { p.bindX, p.bindY, p.bindZ };
                        poseSource = "fallback-rest-parent";
                        slot.poseX = proj[0]; slot.poseY = proj[1]; slot.placed = true;
                    }
                }
            }
            if (!slot.placed)
            {
                slot.poseX = cx; slot.poseY = cy; slot.placed = true;
                chosenPose = null;
                proj = new float[] { slot.poseX, slot.poseY };
                poseSource = "fallback-center";
            }
            logSample(slot, poseSource, rootPose, bindingPose, parentPose, chosenPose, proj);
        }

        // Compute angles for redistribution
        for (GearSlot s : slots)
            s.angle = (float)Math.atan2((s.poseY - cy) / radiusY, (s.poseX - cx) / radiusX);

        // Sort by angle
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) order.add(i);
        order.sort(Comparator.comparingDouble(i -> slots.get(i).angle));

        // Enforce min spacing using ellipse arc length (Ramanujan approx).
        float minSpacing = arcSpacing(radiusX, radiusY);
        // Spreading mutates each slot's angle in place; order only fixes which slots count as
        // neighbours.
        spreadSlots(order, minSpacing);

        // Apply final positions
        for (int i = 0; i < n; i++)
        {
            GearSlot slot = slots.get(i);
            float x = cx + radiusX * (float)Math.cos(slot.angle);
            float y = cy + radiusY * (float)Math.sin(slot.angle);
            slot.slotX = x - SLOT_WIDTH / 2f;
            slot.slotY = y - SLOT_HEIGHT / 2f;
        }
    }

    /** Minimum angular spacing (radians) between neighbouring slots, based on the
     *  Ramanujan ellipse circumference approximation. */
    private static float arcSpacing(float a, float b)
    {
        // a and b are the ellipse radii; the result falls as the ellipse grows, because 88 units
        // of arc become a smaller fraction of the whole.
        float sum = a + b;
        float h = (a - b) * (a - b) / (sum * sum);
        float ellipseC = (float)(Math.PI * sum * (1.0 + 3.0f * h / (10.0 + Math.sqrt(4.0f - 3.0f * h))));
        return 88.0f / ellipseC * 2.0f * (float)Math.PI;
    }

    /** Emit a dedup'd per-slot transform sample to the log. */
    private void logSample(GearSlot slot, String source, float[] root, float[] binding,
                           float[] parentPose, float[] chosenPose, float[] proj)
    {
        // Prints at most one line per slot key per throttle window; the caller's placement result
        // is unaffected.
        if (slot == null) return;
        // Missing path or bone name become empty strings, so such slots still get a stable key.
        String key = (slot.pmxPath != null ? slot.pmxPath.toString() : "") + "|"
                + (slot.boneName != null ? slot.boneName : "");
        String descriptor = slot.descriptor != null ? slot.descriptor.key : "";
        String rootStr = formatVector3(root);
        String bindingStr = formatVector3(binding);
        String parentStr = formatVector3(parentPose);
        String chosenStr = formatVector3(chosenPose);
        String projStr = formatVector2(proj);
        String msg = "source=" + source
                + " descriptor=" + descriptor
                + " root=" + rootStr
                + " binding=" + bindingStr
                + " fallbackLive=" + parentStr
                + " chosen=" + chosenStr
                + " projected=" + projStr;
        long nowMs = System.currentTimeMillis();
        String prev = lastSampleText.get(key);
        long lastMs = lastSampleTime.getOrDefault(key, 0L);
        // An unchanged message repeats at most every 750 ms, a changed one at most every 150 ms;
        // the first sample prints at once because the stored time defaults to 0.
        if (msg.equals(prev))
        {
            if (nowMs - lastMs < 750) return;
        }
        else
        {
            if (nowMs - lastMs < 150) return;
        }
        // Text and time are stored only when a line is actually printed.
        lastSampleText.put(key, msg);
        lastSampleTime.put(key, nowMs);
        System.out.println("[JaltaLix] gear-hud-sample"
                + " slot=" + slot.displayName()
                + " bone=" + (slot.boneName != null ? slot.boneName : "")
                + " parent=" + (slot.parentName != null ? slot.parentName : "")
                + " equip=" + (slot.equipName != null ? slot.equipName : "")
                + " " + msg);
    }

    /**
     * Shorter or null arrays print "null" instead of throwing.
     */
    private static String formatVector3(float[] v)
    {
        if (v == null || v.length < 3) return "null";
        return "[" + formatFloat(v[0]) + "," + formatFloat(v[1]) + "," + formatFloat(v[2]) + "]";
    }

    private static String formatVector2(float[] v)
    {
        if (v == null || v.length < 2) return "null";
        return "[" + formatFloat(v[0]) + "," + formatFloat(v[1]) + "]";
    }

    private static String formatFloat(float v)
    {
        // Rounds to two decimals: 1.2345 becomes 123.45, rounds to 123 and prints as 1.23.
        float rounded = Math.round(v * 100f) / 100f;
        return String.valueOf(rounded);
    }

    /** Iterative angular spreading: push overlapping neighbors apart. */
    private void spreadSlots(List<Integer> order, float minSpacing)
    {
        // Works on slot angles through the index list; fewer than two slots need no spacing.
        int m = order.size();
        if (m <= 1) return;
        for (int iter = 0; iter < 10; iter++)
        {
            boolean changed = false;
            for (int i = 0; i < m; i++)
            {
                int j = (i + 1) % m;
                GearSlot s1 = slots.get(order.get(i));
                GearSlot s2 = slots.get(order.get(j));
                float diff = s2.angle - s1.angle;
                while (diff < -(float)Math.PI) diff += 2f * (float)Math.PI;
                while (diff > (float)Math.PI) diff -= 2f * (float)Math.PI;
                if (diff < 0) diff += 2f * (float)Math.PI;
                if (diff < minSpacing)
                {
                    float push = (minSpacing - diff) / 2f;
                    s1.angle -= push;
                    s2.angle += push;
                    changed = true;
                }
            }
            if (!changed) break;
        }
    }

    /**
     * Brings any angle into [-π, π] by adding or subtracting full turns, e.g. 4.0 becomes about
     * -2.28.
     */
    private static float wrapAngle(float a)
    {
        while (a < -(float)Math.PI) a += 2f * (float)Math.PI;
        while (a > (float)Math.PI) a -= 2f * (float)Math.PI;
        return a;
    }

    /**
     * Prefers the binding's bone over the slot name and returns "" rather than null, so
     * indexOfBone can reject it cleanly.
     */
    private static String slotLabel(GearSlot s)
    {
        if (s == null) return "";
        if (s.parentName != null && !s.parentName.isBlank()) return s.parentName;
        if (s.boneName != null) return s.boneName;
        return "";
    }

    /**
     * Returns -1 until bones has been loaded; otherwise the first exact name match, else the first
     * match after trimming and lower-casing both sides.
     */
    private int indexOfBone(String name)
    {
        if (name == null || name.isBlank() || bones == null) return -1;
        for (int i = 0; i < bones.size(); i++)
            if (name.equals(bones.get(i).boneName)) return i;

        String normalized = name.trim().toLowerCase();
        for (int i = 0; i < bones.size(); i++)
            if (normalized.equals(bones.get(i).boneName.trim().toLowerCase())) return i;
        return -1;
    }

    /**
     * State picks the colours: hidden wins over hover, so a hidden slot looks the same whether or
     * not it is under the mouse.
     */
    private void drawSlot(class_332 g, GearSlot slot, boolean isSelected)
    {
        int x = (int)slot.slotX, y = (int)slot.slotY;
        int x2 = x + SLOT_WIDTH, y2 = y + SLOT_HEIGHT;

        int bg = slot.hidden ? COLOR_SLOT_HIDDEN :
                (isSelected ? COLOR_SLOT_SELECTED : COLOR_SLOT_BG);
        g.method_25294(x, y, x2, y2, bg);
        int border = slot.hidden ? COLOR_BORDER_HIDDEN :
                (isSelected ? COLOR_BORDER_SELECTED : COLOR_BORDER);
        // The four one-pixel strips form the border inside the box bounds.
        g.method_25294(x, y, x2, y + 1, border);
        g.method_25294(x, y2 - 1, x2, y2, border);
        g.method_25294(x, y, x + 1, y2, border);
        g.method_25294(x2 - 1, y, x2, y2, border);

        String label = slot.displayName();
        int maxW = SLOT_WIDTH - 6;
        // Labels wider than 74 pixels are shortened via method_27523 to the width left after
        // reserving room for "..", then ".." is appended.
        if (this.field_22793.method_1727(label) > maxW)
            label = this.field_22793.method_27523(label, maxW - this.field_22793.method_1727("..")) + "..";
        int color = slot.hidden ? COLOR_TEXT_HIDDEN :
                (isSelected ? COLOR_TEXT_SELECTED : COLOR_WHITE_ALT);
        int tw = this.field_22793.method_1727(label);
        g.method_51433(this.field_22793, label, x + (SLOT_WIDTH - tw) / 2, y + 7, color, true);

        // Hidden slots also get a mark in the top-right corner in the hidden border colour.
        if (slot.hidden)
        {
            String marker = "✕";
            int mw = this.field_22793.method_1727(marker);
            g.method_51433(this.field_22793, marker, x2 - mw - 2, y + 2, COLOR_BORDER_HIDDEN, true);
        }
    }

    /**
     * Fills one pixel per step along the longer axis, so the line has no gaps whether it is steep
     * or shallow.
     */
    private static void drawLine(class_332 g, int x1, int y1, int x2, int y2, int color)
    {
        // Bresenham-ish line via series of 1x1 fills
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        if (dx == 0 && dy == 0)
        {
            g.method_25294(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }
        // Stepping along x when dx >= dy gives one pixel per column; otherwise the branch below
        // gives one per row.
        if (dx >= dy)
        {
            // Swapping endpoints lets the loop always count upward.
            if (x1 > x2) { int t = x1; x1 = x2; x2 = t; t = y1; y1 = y2; y2 = t; }
            for (int x = x1; x <= x2; x++)
            {
                float frac = (dx == 0) ? 0 : (float)(x - x1) / dx;
                // y is interpolated and truncated; from (0,0) to (4,2) the pixels are at y = 0, 0,
                // 1, 1, 2.
                int y = (int)(y1 + frac * (y2 - y1));
                g.method_25294(x, y, x + 1, y + 1, color);
            }
        }
        else
        {
            if (y1 > y2) { int t = x1; x1 = x2; x2 = t; t = y1; y1 = y2; y2 = t; }
            for (int y = y1; y <= y2; y++)
            {
                float frac = (dy == 0) ? 0 : (float)(y - y1) / dy;
                int x = (int)(x1 + frac * (x2 - x1));
                g.method_25294(x, y, x + 1, y + 1, color);
            }
        }
    }

    /**
     * Same box test as the hover check in render, returning the first matching index or -1.
     */
    private int slotAt(int mx, int my)
    {
        for (int i = 0; i < slots.size(); i++)
        {
            GearSlot s = slots.get(i);
            if (mx >= s.slotX && mx < s.slotX + SLOT_WIDTH
                    && my >= s.slotY && my < s.slotY + SLOT_HEIGHT)
                return i;
        }
        return -1;
    }

    // This handles left-click on slots and right-click-drag on pose background.

    @Override
    public boolean method_25402(class_11909 event, boolean bl)
    {
        // Click on gear slot
        if (event.method_74245() == 0 && hoveredIndex >= 0)
        {
            // Toggling uses the hover result from the last render, so a click only hits a box that
            // was under the mouse when the frame was drawn.
            toggleSlot(hoveredIndex);
            return true;
        }

        // Right-click drag starts pose rotation
        if (event.method_74245() == 1)
        {
            // The start point and current yaw are captured so later drag events can compute an
            // absolute offset.
            dragging = true;
            dragStartX = event.comp_4798();
            dragStartY = event.comp_4799();
            dragStartYaw = yawAngle;
            return true;
        }

        return super.method_25402(event, bl);
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy)
    {
        if (dragging && event.method_74245() == 1)
        {
            // Horizontal drag → yaw rotation
            float yawDelta = (float)(event.comp_4798() - dragStartX) * 0.5f;
            // Half a unit of yaw per pixel of horizontal travel: dragging 40 pixels right from
            // -160 gives -140; vertical motion is ignored.
            this.yawAngle = dragStartYaw + yawDelta;
            // The quaternion is rebuilt after every drag step so the next render and projection
            // see the new yaw.
            resetRotation();
            return true;
        }
        return super.method_25403(event, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 event)
    {
        if (event.method_74245() == 1)
        {
            // Ends the drag on release of the same button that started it.
            dragging = false;
            return true;
        }
        return super.method_25406(event);
    }

    @Override
    public boolean method_25404(class_11908 event)
    {
        if (event.method_74231())
        {
            // Routes through method_25419 so the pose layer is released on this path too.
            method_25419();
            return true;
        }
        return super.method_25404(event);
    }

    /** Apply current yawAngle to the quaternion. */
    private void resetRotation()
    {
        // Starts from identity and applies only a yaw about the (0,1,0) axis; yaws within 0.001 of
        // zero leave the identity untouched.
        rotation = Quaternion.getIdentity();
        if (Math.abs(yawAngle) > 0.001f)
            rotation.preMultiplyInPlace(Quaternion.fromAxisAngle(0, 1, 0, yawAngle));
    }

    /** Toggle hide/show for a slot and persist it to the equipment config. */
    private void toggleSlot(int index)
    {
        // Out-of-range indexes are ignored, so a stale hover index cannot throw.
        if (index < 0 || index >= slots.size()) return;
        GearSlot slot = slots.get(index);
        // The in-memory flag flips before saving, and it stays flipped even if saving fails.
        slot.hidden = !slot.hidden;
        persistVisibility(slot);

        // Feedback: show a chat message
        class_310 mc = class_310.method_1551();
        // The feedback message is sent only when field_1724 is non-null.
        if (mc.field_1724 != null)
        {
            String state = slot.hidden ? "Hidden" : "Visible";
            mc.field_1724.method_7353(
                    class_2561.method_43470("[JaltaLix] " + slot.displayName() + ": " + state), true);
        }
    }

    /**
     * Reloads the configs for the slot's PMX file, rewrites matching bindings with the new hidden
     * flag and saves the whole set back for that file.
     */
    private void persistVisibility(GearSlot slot)
    {
        if (modelPath == null || modelPath.isBlank()) return;
        Path modelPathObj = EquipmentLoader.resolveEquipmentFolder(modelPath);
        try
        {
            Map<String, EquipmentModel> configs =
                    EquipmentModel.loadConfigs(modelPathObj, slot.pmxPath);
            if (configs.isEmpty()) return;

            LinkedHashMap<String, EquipmentModel> updated = new LinkedHashMap<>();
            for (var entry : configs.entrySet())
            {
                EquipmentModel cfg = entry.getValue();
                List<EquipmentModel.Binding> newBindings = new ArrayList<>();
                boolean found = false;
                for (EquipmentModel.Binding b : cfg.getBindings())
                {
                    if (b == null || b.key == null) { newBindings.add(b); continue; }
                    // Binding keys are compared with the slot's name, trimmed and ignoring case; a
                    // parent-only slot matches no binding, so its configs are saved unchanged.
                    if (b.key.trim().equalsIgnoreCase(slot.boneName.trim()))
                    {
                        newBindings.add(new EquipmentModel.Binding(b.key, b.bone, b.transform, slot.hidden));
                        found = true;
                    }
                    else newBindings.add(b);
                }
                // Only configs containing a match are rebuilt; others are written back as loaded,
                // keeping their original order through the LinkedHashMap.
                if (found)
                    updated.put(entry.getKey(), new EquipmentModel(cfg.key, cfg.name,
                            List.copyOf(newBindings), cfg.options));
                else
                    updated.put(entry.getKey(), cfg);
            }
            // Only IOException is caught; the failure is printed and the toggled state is not
            // rolled back.
            EquipmentModel.saveConfigs(modelPathObj, slot.pmxPath, updated);
        }
        catch (IOException e)
        {
            System.err.println("[JaltaLix] Failed to save gear visibility for '"
                    + slot.boneName + "': " + e.getMessage());
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Data types
    // ══════════════════════════════════════════════════════════════════════

    static final class GearSlot
    {
        /**
         * boneName is the binding key, parentName the body bone it attaches to, equipName the PMX
         * path relative to the gear folder; for parent-only slots the first two are the same
         * parent name.
         */
        final String boneName;
        final String parentName;
        final String equipName;
        final Path pmxPath;
        final AttachmentDescriptor descriptor;
        boolean hidden;
        /**
         * Recomputed every frame; placed is true after layout runs, and the drawing passes skip
         * slots where it is false.
         */
        float poseX, poseY;    // screen position of the projected bone
        boolean placed;
        float slotX, slotY;    // top-left corner of gear slot
        float angle;           // placement angle (radians) around pose pivot

        GearSlot(String boneName, String parentName, String equipName,
                 Path pmxPath, AttachmentDescriptor descriptor, boolean hidden)
        {
            this.boneName = boneName;
            this.parentName = parentName;
            this.equipName = equipName;
            this.pmxPath = pmxPath;
            this.descriptor = descriptor;
            this.hidden = hidden;
        }

        /**
         * Prefers the binding key; otherwise the file name of equipName without ".pmx" (so
         * "gear/hat.pmx" gives "hat"), then parentName, then "?".
         */
        String displayName()
        {
            if (boneName != null && !boneName.isBlank()) return boneName;
            if (equipName != null && !equipName.isBlank())
            {
                // extract filename from path, strip .pmx
                String name = equipName;
                // Both separator styles are checked so relative paths from either platform yield
                // just the file name.
                int s1 = name.lastIndexOf('/');
                int s2 = name.lastIndexOf('\\');
                int sep = Math.max(s1, s2);
                if (sep >= 0) name = name.substring(sep + 1);
                if (name.toLowerCase().endsWith(".pmx"))
                    name = name.substring(0, name.length() - 4);
                return name;
            }
            if (parentName != null) return parentName;
            return "?";
        }
    }
}
