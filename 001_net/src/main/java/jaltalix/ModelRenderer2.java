/*
 * Defines the base for a model renderer and preview front end. Subclasses must supply config and
 * game paths, label, description, settings, model path and scale, preview players keyed by an int
 * id, and BGM playback. Most other hooks have default bodies that do nothing or return false, 0,
 * null, an empty string, an empty list or a passed-in fallback, so a subclass overrides only what
 * it supports. Short overloads forward to the fullest form with fixed defaults. A static field
 * shares one ModelInstance, and a task list lets callers queue Runnables for a later batch run.
 */
package jaltalix;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_332;

public abstract class ModelRenderer2 {

    /**
     * Public and static, so every renderer and any outside code read and write the same
     * ModelInstance; the private accessors add no checks.
     */
    public static ModelInstance instance;

    private static ModelInstance getInstance() { return instance; }
    private static void setInstance(ModelInstance m) { instance = m; }
    public abstract Path getConfigDir();
    public abstract Path getGameDir();

    public abstract void setLabel(String label);

    /**
     * Builds a new RenderSettings on every call, so callers never share one result.
     */
    public RenderSettings sampleStats() {
        return new RenderSettings();
    }

    public void loadPlayerModel(int id, String path) {
        // Forwards with PoseMode.DEFAULT, so a subclass that overrides only the three-argument
        // form handles both.
        loadPlayerModel(id, path, PmxModel.PoseMode.DEFAULT);
    }

    /**
     * Does nothing by default; loading takes effect only where a subclass overrides this.
     */
    public void loadPlayerModel(int id, String path, PmxModel.PoseMode poseMode) {

    }

    private void loadCurrentModel(String path) {
        // Always targets player id 0, and dynamic dispatch reaches any subclass override.
        loadPlayerModel(0, path, PmxModel.PoseMode.DEFAULT);
    }

    private void loadCurrentModel(String path, PmxModel.PoseMode poseMode) {
        loadPlayerModel(0, path, poseMode);
    }


    public void onPointerDown(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY) {

    }

    public boolean isActiveAt(int index) {
        return false;
    }

    private boolean isActive() {
        // False unless a subclass overrides isActiveAt.
        return isActiveAt(0);
    }

    public void onResize(int width, int height) {

    }

    public void setCounter(int value) {

    }

    public void onReset() {

    }

    private void resetCounters() {
        // Has effect only where setCounter is overridden.
        setCounter(0);
    }

    public void onPointerUp(int button, int modifiers, int i, int mods, Quaternion rotation, float screenY) {
    }

    public void onPointerMove(int button, int modifiers, int i, int mods, Quaternion rotation) {
    }

    public abstract String getLabel();

    public void onViewport(int width, int height, int ortho, int aspect) {
    }

    public void onPointerWheel(int button, int modifiers, int mods, int padding, int margin, Quaternion rotation, float screenX, float screenFY) {

    }

    public void onTick() {

    }

    public String getGroundModelPath() {
        // Null by default, so callers must handle a missing ground model path.
        return null;
    }

    public void onPointerHold(int button, int modifiers, int mods, int pw, Quaternion rotation, float screenX, float screenFY) {

    }

    public void onPointerLeave(int button, int modifiers, int mods, int i, Quaternion rotation) {

    }

    private static void noOp() {
    }

    private static void noOpStatic() {
    }

    private static boolean alwaysFalse() {
        return false;
    }

    private static String emptyString() {
        return "";
    }

    public abstract void setParameter(String key, String value, float strength);

    public abstract String getModelPath();

    public abstract float getScale();


    /**
     * Reports 0 unless overridden.
     */
    public int getCertBits(int slot) {
        return 0;
    }

    public void setItems(int index, List<String> newItems) {

    }

    public void appendItems(int index, List<String> value) {

    }

    public void setIndex(int index) {

    }


    public void setLabelFlag(int index, String selectedPath, boolean showCustom) {

    }

    public void setEnabled(boolean value) {

    }

    public boolean isReady() {
        return false;
    }

    public void setAmount(float value) {

    }

    public void setMode(int value) {

    }

    public void setVisible(boolean value) {

    }

    public void setLocked(boolean value) {

    }

    public boolean isEnabled() {
        // Unlike most boolean defaults here, which return false, this one returns true.
        return true;
    }

    public void onRefresh() {

    }

    public String getEmptyText() {
        return "";
    }

    public boolean isPlaying(int id) {
        return false;
    }

    public abstract String getDescription();

    public float getCurrentFrame(int id) {
        return 0;
    }

    public int getTotalFrames(int id) {
        return 0;
    }

    public String getEmptyString() {
        return "";
    }

    public void setTextFlag(String text, boolean value) {

    }

    public void onUpdate() {

    }

    public boolean isVisible() {
        return false;
    }

    public String getBgmPath() {
        return "";
    }

    public void setHighlight(boolean x) {

    }

    public void setFocus(boolean value) {

    }

    public void setWeight(float value) {

    }

    public float getBgmPositionSeconds() {return 0;}

    public float getAlpha() {return 0;}

    public boolean isMatch(String query, boolean caseSensitive, boolean wordBoundary) {
        return false;
    }

    private List<String> buildItems(String types, class_1799 initStack) {
        // Fills in openOnly = true and an empty filter; the public three-argument form only fills
        // in the filter.
        return buildItems(types, initStack, true, "");
    }

    public List<String> buildItems(String types, class_1799 initStack, boolean openOnly) {
        return buildItems(types, initStack, openOnly, "");
    }

    public List<String> buildItems(String types, class_1799 initStack, boolean openOnly, String filter) {
        // By default returns the empty immutable list from List.of(), so callers must not add to
        // the result.
        return List.of();
    }

    public void setAttachments(int key,boolean b, List<Attachments.Attachment> attachments, int i) {

    }

    public abstract ModelConfig getSettings();

    public abstract void setSettings(ModelConfig settings);

    public void onPointerPress(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY) {
    }

    public float[] computeBounds(int key, int currentTime, int totalFrames, int b, int v, Quaternion rotation, float in, float r, float loopOut, float sTimeM, float sTimeB) {
        // Null unless overridden, as are the other float[] getters below, so callers must check
        // for null before indexing.
        return null;
    }

    public float[] computeOffsets(int key, int currentTime, int totalFrames, int b, int v, Quaternion rotation, float currentTimeMS, float b1, float r, float angle, float blend1) {
        return null;
    }

    public float[] getBoneWorldPosition(int id, int boneIndex) {
        return null;
    }

    public float[] getDescriptorValues(AttachmentDescriptor descriptor, String str) {
        return null;
    }

    public float[] getDescriptorValues(AttachmentDescriptor attachmentData) {
        return null;
    }

    public float[] getFloats2(int ix, int iy) {
        return null;
    }

    public String getFrameLabel(int frameIndex) {
        return "";
    }

    public String getName(int index) {
        return "";
    }

    public String getText(int i) {
        return "";
    }

    public boolean isLocked(int i) {
        return false;
    }

    public boolean isHidden(int attachmentId) {
        return false;
    }

    public RenderResult.Entry getResult(int x, int y) {
        return null;
    }

    public Quaternion getBone(int x, int y) {
        return null;
    }

    public void setValue(int id, float value) {
    }

    public float getValue(int value) {
        return 0;
    }

    public void setValues(int id, Map<Integer, float[]> values) {
    }

    public void setBone(int index, AttachmentDescriptor descriptor) {
    }

    public void onSelect(int value) {
    }

    public void setItem(class_1799 stack) {
    }

    public boolean handleDraw(int pointer, class_332 context, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY) {
        return false;
    }

    public boolean onPick(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY, double mouseX, double mouseY) {
        return false;
    }

    public void onDragEnd(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY, int first, int second) {
    }

    public void onDragEndDetailed(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY, float third, float fourth, float fifth, int first, int second) {
    }

    public int hitTest(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY, int target, double mouseX, double mouseY) {
        return 0;
    }

    public int hitTestDetailed(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY, float third, float fourth, float fifth, int target, double mouseX, double mouseY) {
        return 0;
    }

    public float measure(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY, int first, int second, double startX, double startY, double endX, double endY, float fallback) {
        // Returns the caller's fallback unchanged, so callers get a usable value when no subclass
        // measures anything.
        return fallback;
    }

    public float measureDetailed(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY, float third, float fourth, float fifth, int first, int second, double startX, double startY, double endX, double endY, float fallback) {
        return fallback;
    }

    public float[] getRegion(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY) {
        return null;
    }

    public float[] getRegionOffsets(int pointer, int button, int modifiers, int action, int mods, Quaternion rotation, float screenX, float screenFY, float third, float fourth, float fifth) {
        return null;
    }

    // preview players (keyed by id) and their VMD
    public abstract void setPlayerScale(int id, float scale);

    /**
     * The isPlaying, getCurrentFrame and getTotalFrames defaults above take the same player id and
     * report false or 0 when not overridden.
     */
    public abstract boolean hasPlayer(int id);

    public abstract void playVmd(int id, String vmdPath, boolean loop);

    public abstract void stopPlayer(int id);

    public abstract void removePlayer(int id);

    /**
     * Draws the preview for one player id into the given rectangle with a rotation and offsets.
     */
    public abstract void renderPlayer(int id, int x, int y, int w, int h, Quaternion rotation, float offsetX, float offsetY);

    /**
     * Draws with no player id, using an alpha value.
     */
    public abstract void renderDefault(int x, int y, int w, int h, Quaternion rotation, float alpha);

    // BGM
    public abstract void playBgm(String path, boolean loop);

    /**
     * Pausing, seeking in seconds and stopping are left to the subclass, as is the playback
     * position, which defaults to 0.
     */
    public abstract void setBgmPaused(boolean paused);

    public abstract void setBgmTime(float seconds);

    public abstract void stopPlayback();

    // tasks queued to run later in one batch
    public final List<Runnable> pendingTasks = new ArrayList<>();
    /**
     * Appends only; nothing runs until runPending is called.
     */
    public final void addPending(Runnable task) { pendingTasks.add(task); }
    /**
     * Drops queued tasks without running them.
     */
    private void clearPending() { pendingTasks.clear(); }
    private void runPending() {
        // Runs tasks in insertion order and clears the list only after all have run. A task that
        // throws leaves the list intact, so earlier tasks run again on the next call. A task must
        // not call addPending while the list is being run, or the ArrayList iterator throws.
        if (pendingTasks.isEmpty()) return;
        for (Runnable task : pendingTasks) task.run();
        pendingTasks.clear();
    }
}
