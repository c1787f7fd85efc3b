package jaltalix;

import java.util.List;

/**
 * The model façade every screen and preview goes through ({@link ModelRenderer2#instance}): the model path and
 * its hot load, the preview slots of the main screen (-1/0/1 carousel, 99 ground) and the other preview players,
 * the stage, the equipment editor's groups, the VMD cache.
 */
public abstract class ModelInstance extends SkeletonRenderer {

    /** Sets the player's model path and hot loads it. */
    public abstract void setFilePath(String path);

    /** The player's model was unloaded or replaced: the previews start over. */
    public abstract void reset();

    public abstract void sync();

    public abstract void setViewport(int x, int y, int w, int h);

    /**
     * Slots are the main screen's carousel positions -1, 0 and 1 plus the ground slot 99.
     */
    public abstract boolean hasModel(int slot);

    public abstract void clearSlot(int slot);

    /**
     * The direction applies to the carousel slots.
     */
    public abstract void setSlotDirection(int direction);

    public abstract void moveSlot(int slot, int target);

    public abstract void setMotionList(int slot, List<String> motionPaths);

    public abstract void renderStage(int x, int y, int w, int h, Quaternion rotation, float orbitSpeed, float panSpeed);

    /**
     * The slot uses the same numbering as hasModel.
     */
    public abstract void renderModel(int slot, int x, int y, int w, int h, Quaternion rotation, float offsetX, float offsetY);

    /**
     * Draws the ground slot, 99.
     */
    public abstract void renderGround(int x, int y, int w, int h, Quaternion rotation);

    public abstract void renderPlaceholder(int x, int y, int w, int h, Quaternion rotation, float alpha);

    public abstract void renderOverlay(int x, int y, int w, int h, Quaternion rotation);

    // equipment editor groups
    public abstract boolean hasGroup(int group);

    /**
     * The group numbers are the equipment editor's groups, as tested by hasGroup.
     */
    public abstract void setGroupPose(int group, AttachmentDescriptor pose);

    public abstract void renderGroup(int group, int x, int y, int w, int h, Quaternion rotation, float yaw, float pitch);

    public abstract void renderGroupOverlay(int group, int x, int y, int w, int h, Quaternion rotation, float yaw, float pitch);

    public abstract void renderGroupOutline(int group, int x, int y, int w, int h, Quaternion rotation, float yaw, float pitch);

    /**
     * Takes the same box, rotation, yaw and pitch as the other group draws, plus an item offset, a
     * mode and a selection.
     */
    public abstract void renderGroupItem(int group, int x, int y, int w, int h, Quaternion rotation, float yaw, float pitch,
                                         float offsetX, float offsetY, float offsetZ, int mode, int selection);

    public abstract void renderBackground(int x, int y, int w, int h, Quaternion rotation, float alpha);

    public abstract void finishFrame(int x, int y, int w, int h, Quaternion rotation);

    // VMD playback on a preview player (camera benchmark)
    public abstract void clearState();

    /**
     * Plays a VMD file on the given preview player; see clearVmdCache for the cached motions.
     */
    public abstract void playOnPlayer(int id, String vmdPath, boolean loop);

    public abstract void setActive(boolean active);

    public abstract void clearVmdCache();
}
