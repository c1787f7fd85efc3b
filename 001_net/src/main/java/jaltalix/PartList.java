/*
 * Keeps an ordered list of model parts, a map of per-bone offsets, a selection index and an
 * enabled flag, and turns the parts into a cached AttachmentDescriptor. Methods that change parts
 * set the dirty flag, and buildModel rebuilds only while that flag is set, then clears it. Every
 * read and write of bone offsets copies the float arrays, so callers never share an array with the
 * map. Bone offsets neither set dirty nor feed into the built descriptor.
 */
package jaltalix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PartList {
    final List<ModelPart> parts = new ArrayList<ModelPart>();
    /**
     * Keyed by bone index in insertion order. Each value is meant as an x, y, z triple, but
     * setBoneOffsets can store null or shorter arrays.
     */
    private Map<Integer, float[]> boneOffsets = new LinkedHashMap<Integer, float[]>();
    /**
     * -1 means nothing is selected, and getSelected also treats any index past the end of parts as
     * no selection.
     */
    int selectedIndex = -1;
    boolean enabled;
    private AttachmentDescriptor cachedModel;
    /**
     * Starts true so the first buildModel call always builds. Edits made directly to a part's
     * fields do not set it.
     */
    boolean dirty = true;

    /**
     * Resets every field to its starting state, including the cache, so the next build starts from
     * scratch.
     */
    final void clear() {
        this.parts.clear();
        this.boneOffsets.clear();
        this.selectedIndex = -1;
        this.enabled = false;
        this.cachedModel = null;
        this.dirty = true;
    }

    final ModelPart getSelected() {
        return this.selectedIndex >= 0 && this.selectedIndex < this.parts.size() ? this.parts.get(this.selectedIndex) : null;
    }

    private void markDirty() {
        this.dirty = true;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean isEnabled() {
        return this.enabled;
    }

    private void resetSelection() {
        this.selectedIndex = -1;
    }

    private void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    private int getSelectedIndex() {
        return this.selectedIndex;
    }

    final void addPart(ModelPart part) {
        this.parts.add(part);
        this.dirty = true;
    }

    private int size() {
        return this.parts.size();
    }

    final ModelPart getPart(int index) {
        return index >= 0 && index < this.parts.size() ? this.parts.get(index) : null;
    }

    private List<ModelPart> getUnmodifiableParts() {
        return Collections.unmodifiableList(this.parts);
    }

    private boolean hasBoneOffsets() {
        return !this.boneOffsets.isEmpty();
    }

    private int boneOffsetCount() {
        return this.boneOffsets.size();
    }

    private float[] getBoneOffset(int boneIndex) {
        // Returns a clone so the caller cannot alter the stored triple, and gives null for a bone
        // with no entry.
        float[] offset = this.boneOffsets.get(boneIndex);
        return offset != null ? offset.clone() : null;
    }

    private Map<Integer, float[]> copyBoneOffsets() {
        LinkedHashMap<Integer, float[]> copy = new LinkedHashMap<Integer, float[]>();
        for (Map.Entry<Integer, float[]> entry : this.boneOffsets.entrySet()) {
            copy.put(entry.getKey(), entry.getValue() != null ? entry.getValue().clone() : null);
        }
        return copy;
    }

    /**
     * Replaces the whole map and copies each array. A null argument leaves the map empty.
     */
    private void setBoneOffsets(Map<Integer, float[]> boneOffsets) {
        this.boneOffsets.clear();
        if (boneOffsets == null) {
            return;
        }
        for (Map.Entry<Integer, float[]> entry : boneOffsets.entrySet()) {
            this.boneOffsets.put(entry.getKey(), entry.getValue() != null ? entry.getValue().clone() : null);
        }
    }

    private List<BoneEdit> toBonePoses() {
        // Sorts bone indices ascending because the map keeps insertion order. For keys 7 then 2,
        // the result lists bone 2 before bone 7.
        ArrayList<Integer> indices = new ArrayList<Integer>(this.boneOffsets.keySet());
        indices.sort(Integer::compareTo);
        ArrayList<BoneEdit> offsets = new ArrayList<BoneEdit>(indices.size());
        for (int index : indices) {
            float[] offset = this.boneOffsets.get(index);
            // Skips entries that are null or hold fewer than three values instead of failing on
            // the array index.
            if (offset == null || offset.length < 3) continue;
            offsets.add(new BoneEdit(index, offset[0], offset[1], offset[2]));
        }
        return offsets;
    }

    private void setFromBonePoses(List<BoneEdit> offsets) {
        this.boneOffsets.clear();
        if (offsets == null) {
            return;
        }
        // If two entries share a bone index, the later one overwrites the earlier.
        for (BoneEdit off : offsets) {
            this.boneOffsets.put(off.boneIndex, new float[]{off.x, off.y, off.z});
        }
    }

    private List<Map.Entry<Integer, float[]>> boneOffsetEntries() {
        // Builds snapshot entries holding cloned arrays, and List.copyOf makes the returned list
        // unmodifiable.
        ArrayList<Map.Entry<Integer, float[]>> entries = new ArrayList<Map.Entry<Integer, float[]>>(this.boneOffsets.size());
        for (Map.Entry<Integer, float[]> entry : this.boneOffsets.entrySet()) {
            entries.add(Map.entry(entry.getKey(), entry.getValue() != null ? entry.getValue().clone() : null));
        }
        return List.copyOf(entries);
    }

    private void clearBoneOffsets() {
        this.boneOffsets.clear();
    }

    private void setBoneOffset(int boneIndex, float x, float y, float z) {
        this.boneOffsets.put(boneIndex, new float[]{x, y, z});
    }

    private void removeBoneOffset(int boneIndex) {
        this.boneOffsets.remove(boneIndex);
    }

    private void setPartPosition(int index, float x, float y, float z) {
        // Ignores an out-of-range index silently and leaves dirty unchanged.
        ModelPart part = this.getPart(index);
        if (part == null) {
            return;
        }
        part.posX = x;
        part.posY = y;
        part.posZ = z;
        this.dirty = true;
    }

    private boolean setPartModelPath(String partName, String modelFile) {
        // Matches the name the same way findPart does. If no part matches, it returns false and
        // changes nothing. A null path is stored as an empty string.
        ModelPart part = this.findPart(partName);
        if (part == null) {
            return false;
        }
        part.modelFile = modelFile != null ? modelFile : "";
        this.dirty = true;
        return true;
    }

    private boolean isDirty() {
        return this.dirty;
    }

    final ModelPart findPart(String name) {
        // Trims both sides and ignores case, so " Arm " finds "arm". Returns the first match,
        // which means a later part with a duplicate name can never be found. A blank name matches
        // nothing.
        if (name == null || name.isBlank()) {
            return null;
        }
        String target = name.trim();
        for (ModelPart part : this.parts) {
            if (!target.equalsIgnoreCase(part.name.trim())) continue;
            return part;
        }
        return null;
    }

    private int indexOfPart(String name) {
        if (name == null || name.isBlank()) {
            return -1;
        }
        String target = name.trim();
        for (int i = 0; i < this.parts.size(); ++i) {
            if (!target.equalsIgnoreCase(this.parts.get(i).name.trim())) continue;
            return i;
        }
        return -1;
    }

    final List<ModelPart> copyParts() {
        // Copies each part deeply, so edits to the returned parts do not reach this list or its
        // cache.
        ArrayList<ModelPart> out = new ArrayList<ModelPart>(this.parts.size());
        for (ModelPart part : this.parts) {
            out.add(part.copy());
        }
        return out;
    }

    final void setParts(List<ModelPart> newParts) {
        // Copies each incoming part so the caller keeps no reference to stored parts. A null list
        // just empties it.
        this.parts.clear();
        if (newParts != null) {
            for (ModelPart part : newParts) {
                this.addPart(part.copy());
            }
        }
        this.dirty = true;
    }

    // Rebuilds the descriptor only when the parts changed since the last call
    final AttachmentDescriptor buildModel(String path) {
        // With no parts or no usable path it returns null and leaves both the cache and the dirty
        // flag as they were.
        if (this.parts.isEmpty() || path == null || path.isBlank()) {
            return null;
        }
        if (!this.dirty && this.cachedModel != null) {
            return this.cachedModel;
        }
        ArrayList<AttachmentDescriptor.DescriptorBinding> bindings = new ArrayList<AttachmentDescriptor.DescriptorBinding>(this.parts.size());
        for (ModelPart part : this.parts) {
            // Packs each part's values into a Transform field by field: position into m00 to m02,
            // rotation into m10 to m12, and scale into m20 to m22.
            Transform worldMatrix = new Transform();
            worldMatrix.m00 = part.posX;
            worldMatrix.m01 = part.posY;
            worldMatrix.m02 = part.posZ;
            worldMatrix.m10 = part.rotX;
            worldMatrix.m11 = part.rotY;
            worldMatrix.m12 = part.rotZ;
            worldMatrix.m20 = part.scaleX;
            worldMatrix.m21 = part.scaleY;
            worldMatrix.m22 = part.scaleZ;
            // Bindings follow list order, so reordering the parts changes the descriptor.
            bindings.add(new AttachmentDescriptor.DescriptorBinding(part.name, part.modelFile, worldMatrix));
        }
        String key = EquipmentLoader.resolveModelKey(path);
        // The same path fills two arguments, and an empty string and a new Transform fill the
        // rest.
        this.cachedModel = new AttachmentDescriptor(key, path, path, "", new Transform(), bindings);
        // Clearing dirty here makes repeat calls return this same instance until a part change
        // sets the flag again.
        this.dirty = false;
        return this.cachedModel;
    }
}
